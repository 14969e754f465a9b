/*
 * Describes a type by name and display name, and tests whether values are instances of it.
 */
package reflect;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;

public interface TypeDescriptor extends KClassifier, KAnnotatedElement {
   String typeName();
   String displayName();
   boolean isInstance(Object value);
}
