package reflect;

import kotlin.jvm.functions.Function1;

/**
 * A readable property; get returns its value for the given object.
 */
public interface Property extends Accessible, Function1 {
   Getter getGetter();
   Object get(Object obj);

   public interface Getter extends FunctionModifiers, Function1 {
   }
}
