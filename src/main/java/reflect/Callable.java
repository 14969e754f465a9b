package reflect;

import java.util.List;
import java.util.Map;

/**
 * A declaration that can be invoked, either positionally or with a map of arguments.
 */
public interface Callable extends Declaration {
   Object call(Object... args);

   Object callBy(Map args);

   List getParameters();

   TypeRef getReturnType();

   List getTypeParameters();

   boolean isAbstract();

   boolean isFinal();

   Visibility getVisibility();

   boolean isOpen();
}
