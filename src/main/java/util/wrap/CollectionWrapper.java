/*
 * Keeps a u_2 owner inside a LambdaBase one-argument function and adds no behavior here.
 */
package util.wrap;

import function.UnaryFunction;

import androidx.activity.u_2;

import lambda.LambdaBase;

public final class CollectionWrapper extends LambdaBase implements UnaryFunction {
    public final u_2 parent;

    public CollectionWrapper(u_2 owner) {
        this.parent = owner;
    }
}
