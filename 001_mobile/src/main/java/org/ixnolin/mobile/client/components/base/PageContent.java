package org.ixnolin.mobile.client.components.base;

import com.google.gwt.user.client.ui.Composite;

/**
 * Base of the application pages.
 */
public abstract class PageContent extends Composite {
}
