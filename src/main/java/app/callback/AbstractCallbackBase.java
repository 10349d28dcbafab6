/*
 * Empty abstract subclass of AccountAction that adds no fields or methods.
 */
package app.callback;

import account.AccountAction;

public abstract class AbstractCallbackBase extends AccountAction {
}
