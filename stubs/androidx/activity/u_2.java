// Stands in for an AndroidX Activity class known only by its renamed name; util.wrap holds it as an owner.
package androidx.activity;

public final class u_2 {
}
