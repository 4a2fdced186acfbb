// Browser tests of the app's features: Debian's chromium, driven by playwright-core, against the
// stand-in server that they start and stop.
import { after, before, test } from 'node:test';
import assert from 'node:assert/strict';
import { spawn } from 'node:child_process';
import { createHmac } from 'node:crypto';
import { chromium } from 'playwright-core';

const port = 18080;
const base = `http://localhost:${port}/`;
const aliceSecret = 'JBSWY3DPEHPK3PXP';
const iphoneSafari = 'Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 '
  + '(KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1';
let server;
let browser;

const sleep = (ms) => new Promise((resolve) => setTimeout(resolve, ms));

before(async () => {
  server = spawn('java', [`-Dport=${port}`, 'stubs/AuthServer.java'], { stdio: 'inherit' });
  for (let tries = 0; tries < 120 && !(await fetch(base).then((r) => r.ok, () => false)); tries++) {
    await sleep(500);
  }
  browser = await chromium.launch({ executablePath: '/usr/bin/chromium', args: ['--no-sandbox',
    '--disable-gpu', '--disable-background-networking', '--disable-component-update',
    '--disable-sync', '--no-first-run'] });
});

after(async () => {
  await browser?.close();
  server.kill();
});

/** RFC 6238 code of a base32 secret, as an authenticator app shows it. */
function totp(secret) {
  const bits = [...secret].map((c) => 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567'.indexOf(c)
    .toString(2).padStart(5, '0')).join('');
  const counter = Buffer.alloc(8);
  counter.writeBigInt64BE(BigInt(Math.floor(Date.now() / 30000)));
  const hash = createHmac('sha1', Buffer.from(bits.match(/.{8}/g).map((b) => parseInt(b, 2))))
    .update(counter).digest();
  return String((hash.readUInt32BE(hash[19] & 15) & 0x7fffffff) % 1e6).padStart(6, '0');
}

const wrongCode = (secret) => String((Number(totp(secret)) + 500000) % 1e6).padStart(6, '0');

/**
 * Opens a page in a fresh context, with app.js passed through editAppJs; its alerts are accepted
 * and their texts kept in dialogs.
 */
async function open(path = '', options = {}, editAppJs = (text) => text) {
  const context = await browser.newContext(options);
  await context.route('**/app.js', async (route) => {
    const response = await route.fetch();
    await route.fulfill({ response, body: editAppJs(await response.text()) });
  });
  const page = await context.newPage();
  const dialogs = [];
  page.on('dialog', (dialog) => dialogs.push(dialog.message()) && dialog.accept());
  await page.goto(base + path);
  return { page, dialogs };
}

async function until(check) {
  for (let tries = 0; tries < 100 && !check(); tries++) {
    await sleep(100);
  }
  assert.ok(check());
}

async function signIn(page, login, password) {
  await page.getByLabel('Login').fill(login);
  await page.getByLabel('Password').fill(password);
  await page.getByRole('link', { name: 'Sign in' }).click();
}

test('the password step refuses a wrong password and signs a user in', async () => {
  const { page } = await open();
  await signIn(page, 'bob', 'wrong');
  await page.getByText('Wrong login or password.').waitFor();
  await signIn(page, 'bob', 'bob-password');
  await page.getByText('Signed in as Bob Durand').waitFor();
});

test('the authenticator code step tints, rejects, clears and signs in', async () => {
  const { page } = await open();
  const requests = [];
  page.on('request', (request) => requests.push(request.url()));
  await signIn(page, 'alice', 'alice-password');
  const code = page.locator('#totp-code');
  const go = page.getByRole('link', { name: 'Sign in' });
  await code.waitFor();
  await go.click();
  assert.equal(await code.evaluate((e) => e.style.backgroundColor), 'rgb(236, 156, 1)');
  assert.ok(!requests.some((url) => url.endsWith('/two-factor')));
  await code.fill(wrongCode(aliceSecret));
  await go.click();
  await page.getByText('This code was refused.').waitFor();
  assert.equal(await code.getAttribute('aria-invalid'), 'true');
  assert.equal(await code.evaluate((e) => e.style.backgroundColor), 'rgb(236, 156, 1)');
  await code.press('Backspace');
  assert.equal(await code.getAttribute('aria-invalid'), null);
  assert.equal(await code.evaluate((e) => e.style.backgroundColor), '');
  assert.equal(await page.locator('#two-factor-error').textContent(), '');
  await code.fill(totp(aliceSecret));
  await go.click();
  await page.getByText('Signed in as Alice Martin').waitFor();
});

test('a recovery code signs in once', async () => {
  for (const expected of ['Signed in as Alice Martin', 'This recovery code was refused.']) {
    const { page } = await open();
    await signIn(page, 'alice', 'alice-password');
    await page.getByText('Use a recovery code').click();
    await page.getByPlaceholder('Recovery code').fill('gH78-iJ90-kL12');
    await page.getByRole('link', { name: 'Sign in' }).click();
    await page.getByText(expected).waitFor();
  }
});

test('a trusted device skips the code at the next sign-in', async () => {
  // Without the twoFactorTrustedDeviceEnabled param, the check box stays hidden.
  const { page: hidden } = await open('', {},
    (text) => text.replace('twoFactorTrustedDeviceEnabled: "true",', ''));
  await signIn(hidden, 'alice', 'alice-password');
  await hidden.locator('#totp-code').waitFor();
  assert.equal(await hidden.getByLabel('Trust this device').isVisible(), false);

  const { page } = await open();
  await signIn(page, 'alice', 'alice-password');
  await page.locator('#totp-code').fill(totp(aliceSecret));
  await page.getByLabel('Trust this device').check();
  await page.getByRole('link', { name: 'Sign in' }).click();
  await page.getByText('Signed in as Alice Martin').waitFor();
  await page.reload();
  await signIn(page, 'alice', 'alice-password');
  await page.getByText('Signed in as Alice Martin').waitFor();
});

test('enrollment refuses a wrong code and confirms the right one', async () => {
  const { page } = await open('example.html');
  await page.getByLabel('Login').fill('bob');
  await page.getByLabel('Password').fill('bob-password');
  await page.getByRole('button', { name: 'Start' }).click();
  await page.waitForFunction(() => document.getElementById('enrollment-secret').textContent);
  const secret = await page.locator('#enrollment-secret').textContent();
  assert.match(await page.locator('#enrollment-qr-code').textContent(), new RegExp(`^otpauth://totp/.*secret=${secret}`));
  await page.getByLabel('Code', { exact: true }).fill(wrongCode(secret));
  await page.getByRole('button', { name: 'Confirm' }).click();
  await page.getByText('This code was refused.').waitFor();
  await page.getByLabel('Code', { exact: true }).fill(totp(secret));
  await page.getByRole('button', { name: 'Confirm' }).click();
  await page.getByText('Bob Durand').waitFor();
  assert.equal((await page.locator('#enrollment-recovery-codes').textContent()).split(' ').length, 8);
});

test('installation prompts the browser, else shows the fitting instructions', async () => {
  const { page, dialogs } = await open('example.html');
  await page.locator('#can-install', { hasText: 'false' }).waitFor();
  await page.getByRole('button', { name: 'Install' }).click();
  await until(() => dialogs[0] === 'To install the app, choose Install in your browser menu.');
  await page.evaluate(() => {
    const event = new Event('beforeinstallprompt');
    event.prompt = () => { window.prompted = true; };
    event.userChoice = Promise.resolve({ outcome: 'dismissed' });
    dispatchEvent(event);
  });
  await page.locator('#can-install', { hasText: 'true' }).waitFor();
  await page.getByRole('button', { name: 'Install' }).click();
  await until(() => dialogs.length === 2);
  assert.equal(await page.evaluate(() => window.prompted), true);
  assert.equal(dialogs[1], dialogs[0]);
  // A prompt that the browser fired before the module loaded stays usable.
  const early = await open('example.html', {}, (text) => `${text}
    dispatchEvent(Object.assign(new Event('beforeinstallprompt'), { prompt() {} }));`);
  await early.page.locator('#can-install', { hasText: 'true' }).waitFor();
  const ios = await open('example.html', { userAgent: iphoneSafari });
  await ios.page.locator('#can-install', { hasText: 'false' }).waitFor();
  await ios.page.getByRole('button', { name: 'Install' }).click();
  await until(() => ios.dialogs[0] === 'To install the app, tap Share, then Add to Home Screen.');
});

test('biometric registration and local sign-in, and failure without a credential', async () => {
  const { page, dialogs } = await open('example.html');
  const cdp = await page.context().newCDPSession(page);
  await cdp.send('WebAuthn.enable');
  const options = { protocol: 'ctap2', transport: 'internal', hasResidentKey: true,
    hasUserVerification: true, isUserVerified: true };
  const { authenticatorId } = await cdp.send('WebAuthn.addVirtualAuthenticator', { options });
  await page.locator('#biometric-supported', { hasText: 'true' }).waitFor();
  await page.getByRole('button', { name: 'Register' }).click();
  await until(() => dialogs[0] === 'Biometric sign-in is ready on this device.');
  const { credentials } = await cdp.send('WebAuthn.getCredentials', { authenticatorId });
  const result = page.locator('#biometric-result');
  await page.getByRole('button', { name: 'Sign in' }).click();
  await result.locator('text=/./').waitFor();
  assert.equal(Buffer.from(await result.textContent(), 'base64url').toString('base64'), credentials[0].credentialId);
  // A platform authenticator that holds no credential for this page: the sign-in fails.
  await cdp.send('WebAuthn.removeVirtualAuthenticator', { authenticatorId });
  await cdp.send('WebAuthn.addVirtualAuthenticator', { options });
  await page.getByRole('button', { name: 'Sign in' }).click();
  await page.getByText('Biometric sign-in failed.').waitFor();
});

test('the offline cache stores a relative URL and is cleared', async () => {
  const { page } = await open('example.html');
  await page.locator('#installed', { hasText: 'false' }).waitFor();
  await page.getByLabel('Relative URL').fill('manifest.json');
  await page.getByRole('button', { name: 'Store' }).click();
  await page.waitForFunction(() => caches.match('manifest.json', { cacheName }));
  await page.getByRole('button', { name: 'Clear' }).click();
  await page.waitForFunction(async () => !(await caches.keys()).includes(cacheName));
});
