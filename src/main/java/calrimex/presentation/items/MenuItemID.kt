/*
 * Source-only marker for fields and parameters that hold menu item ids.
 */
package calrimex.presentation.items

@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.SOURCE)
annotation class MenuItemID
