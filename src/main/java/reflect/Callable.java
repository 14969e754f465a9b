package reflect;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;
import kotlin.reflect.KVisibility;

/**
 * Reflection view of a callable element: it can be invoked with positional arguments or a
 * parameter map, and exposes its parameters, return type, type parameters and modifiers.
 */
public interface Callable extends KAnnotatedElement {
   Object call(Object... args);

   Object callBy(Map args);

   List getParameters();

   KType getReturnType();

   List getTypeParameters();

   boolean isAbstract();

   boolean isFinal();

   KVisibility getVisibility();

   boolean isOpen();
}
