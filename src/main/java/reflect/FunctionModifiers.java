/*
 * Adds Kotlin function-modifier queries to a callable that is also a Function.
 */
package reflect;

import kotlin.Function;

public interface FunctionModifiers extends Callable, Function {
   boolean isExternal();
   boolean isInfix();
   boolean isInline();
   boolean isOperator();
   boolean isSuspend();
}
