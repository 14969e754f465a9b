/*
 * Checked cast through a TypeDescriptor: returns the value unchanged when it is an instance, and
 * otherwise throws ClassCastException naming the type.
 */
package reflect;

public abstract class TypeChecks {
   public static final Object cast(TypeDescriptor typeRef, Object value) {
      if (!typeRef.isInstance(value)) {
         String typeName = typeRef.typeName();
         throw new ClassCastException("Value cannot be cast to " + typeName);
      } else {
         return value;
      }
   }
}
