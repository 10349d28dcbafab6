package app.plugin.task;

/** Stand-in for the bridge library's permission state of an alias. */
public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT,
    PROMPT_WITH_RATIONALE
}
