// Stand-in for the product's own server, which cannot be had: serves the compiled pages and the
// authentication endpoints under /ixnolin/services/authentication on localhost. It checks what it
// is sent: the Basic password, TOTP codes (RFC 6238), one-use recovery codes and the
// trusted-device cookie it issued. Users come from users.properties; changes stay in memory.
// Run from the project root: java [-Dport=8080] stubs/AuthServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthServer {

  static final String PATH = "/ixnolin/services/authentication";
  static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
  static final List<Path> ROOTS = List.of(Path.of("001_mobile/target/www"), Path.of("001_mobile/src/main/webapp"));
  static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8",
      "js", "text/javascript; charset=utf-8", "json", "application/manifest+json", "png", "image/png");
  static final Properties users = new Properties();
  static final Map<String, Set<String>> trustedTokens = new HashMap<>();
  static final Map<String, String> pendingSecrets = new HashMap<>();
  static final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws Exception {
    users.load(Files.newBufferedReader(Path.of("stubs/users.properties")));
    int port = Integer.getInteger("port", 8080);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", AuthServer::serveFile);
    server.createContext(PATH, exchange -> {
      try {
        authenticate(exchange);
      } catch (Exception e) {
        send(exchange, 500, "{\"error\":\"" + e + "\"}");
      }
    });
    server.start();
    System.out.println("Serving http://localhost:" + port + "/");
  }

  static void serveFile(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    for (Path root : ROOTS) {
      Path file = root.resolve("." + (path.endsWith("/") ? path + "index.html" : path)).normalize();
      if (file.startsWith(root) && Files.isRegularFile(file)) {
        String name = file.toString();
        exchange.getResponseHeaders().set("Content-Type",
            TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"));
        send(exchange, 200, Files.readAllBytes(file));
        return;
      }
    }
    send(exchange, 404, "Not found");
  }

  static void authenticate(HttpExchange exchange) throws Exception {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String login = passwordLogin(exchange.getRequestHeaders().getFirst("Authorization"));
    if (login == null) {
      send(exchange, 401, "{\"error\":\"Wrong login or password\"}");
      return;
    }
    String secret = users.getProperty(login + ".secret");
    String code = find("\"code\":\"([^\"]*)\"", body);
    switch (exchange.getRequestURI().getPath().substring(PATH.length())) {
      case "" -> send(exchange, 200, profile(login, secret != null));
      case "/two-factor" -> {
        if (secret != null && (isValidCode(secret, code) || useRecoveryCode(login, code))) {
          trustIfAsked(exchange, login, body);
          send(exchange, 200, profile(login, false));
          return;
        }
        send(exchange, 401, "{\"error\":\"Code refused\"}");
      }
      case "/trusted-device" -> {
        String token = find("trusted=([^;]+)", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        boolean trusted = trustedTokens.getOrDefault(login, Set.of()).contains(token);
        send(exchange, trusted ? 200 : 401, trusted ? profile(login, false) : "{\"error\":\"Device not trusted\"}");
      }
      case "/enrollment" -> {
        String newSecret = randomText(BASE32, 32);
        pendingSecrets.put(login, newSecret);
        send(exchange, 200, "{\"secret\":\"" + newSecret + "\",\"qrCode\":\"otpauth://totp/Ixnolin:" + login
            + "?secret=" + newSecret + "&issuer=Ixnolin\"}");
      }
      case "/enrollment/confirm" -> {
        String newSecret = pendingSecrets.get(login);
        if (newSecret == null || !isValidCode(newSecret, code)) {
          send(exchange, 401, "{\"error\":\"Code refused\"}");
          return;
        }
        pendingSecrets.remove(login);
        users.setProperty(login + ".secret", newSecret);
        List<String> codes = new ArrayList<>();
        for (int index = 0; index < 8; index++) {
          codes.add(String.join("-", randomText("abcdefghjkmnpqrstuvwxyz23456789", 12).split("(?<=\\G....)")));
        }
        users.setProperty(login + ".recovery", String.join(" ", codes));
        trustIfAsked(exchange, login, body);
        send(exchange, 200, "{\"profile\":" + profile(login, false) + ",\"recoveryCodes\":[\""
            + String.join("\",\"", codes) + "\"]}");
      }
      default -> send(exchange, 404, "{\"error\":\"Not found\"}");
    }
  }

  /** The login if the Basic credentials ("domain\login:password") match a user, else null. */
  static String passwordLogin(String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    String login = find("^[^\\\\]*\\\\([^:]*):", credentials);
    String password = users.getProperty(login + ".password");
    return password != null && credentials.equals(users.getProperty("domain") + "\\" + login + ":" + password) ? login : null;
  }

  static boolean useRecoveryCode(String login, String code) {
    List<String> codes = new ArrayList<>(Arrays.asList(users.getProperty(login + ".recovery", "").split(" ")));
    if (code == null || code.isEmpty() || !codes.remove(code)) {
      return false;
    }
    users.setProperty(login + ".recovery", String.join(" ", codes));
    return true;
  }

  static void trustIfAsked(HttpExchange exchange, String login, String body) {
    if (body.contains("\"trustDevice\":true")) {
      String token = randomText(BASE32, 32);
      trustedTokens.computeIfAbsent(login, key -> new HashSet<>()).add(token);
      exchange.getResponseHeaders().add("Set-Cookie", "trusted=" + token + "; Path=/; HttpOnly; SameSite=Strict");
    }
  }

  /** RFC 6238: HmacSHA1, 30 s steps, 6 digits, one step of drift either way. */
  static boolean isValidCode(String secret, String code) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(base32Decode(secret), "HmacSHA1"));
    long step = System.currentTimeMillis() / 30000;
    for (long counter = step - 1; counter <= step + 1; counter++) {
      byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
      int value = (ByteBuffer.wrap(hash, hash[19] & 15, 4).getInt() & 0x7fffffff) % 1000000;
      if (String.format("%06d", value).equals(code)) {
        return true;
      }
    }
    return false;
  }

  static byte[] base32Decode(String text) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int buffer = 0;
    int bits = 0;
    for (char letter : text.toUpperCase().toCharArray()) {
      buffer = buffer << 5 | BASE32.indexOf(letter);
      bits += 5;
      if (bits >= 8) {
        bits -= 8;
        bytes.write(buffer >> bits);
      }
    }
    return bytes.toByteArray();
  }

  static String profile(String login, boolean twoFactorRequired) {
    return "{\"login\":\"" + login + "\",\"name\":\"" + users.getProperty(login + ".name")
        + "\",\"twoFactorRequired\":" + twoFactorRequired + "}";
  }

  static String randomText(String alphabet, int length) {
    StringBuilder text = new StringBuilder();
    for (int index = 0; index < length; index++) {
      text.append(alphabet.charAt(random.nextInt(alphabet.length())));
    }
    return text.toString();
  }

  static String find(String regex, String text) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    return matcher.find() ? matcher.group(1) : null;
  }

  static void send(HttpExchange exchange, int status, String text) throws IOException {
    exchange.getResponseHeaders().putIfAbsent("Content-Type", List.of("application/json"));
    send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
