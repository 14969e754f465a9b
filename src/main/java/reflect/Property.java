/*
 * Property view that exposes its getter and reads its value from a receiver object.
 */
package reflect;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

public interface Property extends KProperty, Function1 {
   Getter getGetter();
   Object get(Object obj);

   public interface Getter extends FunctionModifiers, KProperty.Getter, Function1 {
   }
}
