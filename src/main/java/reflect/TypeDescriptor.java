package reflect;

public interface TypeDescriptor extends Named, Declaration {
   String typeName();
   String displayName();
   /**
    * TypeChecks.cast relies on this to accept or reject a value.
    */
   boolean isInstance(Object value);
}
