package calrimex.util

import java.lang.reflect.Field

// Collects the declared fields of the class and of all its superclasses
fun <T> fields(clazz: Class<T>): Array<Field> {
    // Recursion ends at Object, whose superclass is null; subclass fields come first.
    if (clazz.superclass != null) return clazz.declaredFields + fields(clazz.superclass!!)
    return clazz.declaredFields
}
