// Stands in for the absent library base class that the app/callback bases extend; nothing calls it.
package account;

public abstract class AccountAction {
}
