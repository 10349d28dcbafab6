// Stands in for the absent library action type that app/notify's ActionQueue holds; nothing calls it.
package app.action;

public interface Action {
}
