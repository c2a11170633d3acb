/*
 * Gives callers a way to reach an AppComponent without knowing who holds it.
 */
package app.api.base;

import app.api.component.AppComponent;

public interface ComponentProvider {
	AppComponent getComponent();
}
