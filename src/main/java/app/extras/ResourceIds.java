/*
 * Exposes R.id.resource_id through a static, reassignable int field.
 */
package app.extras;

public abstract class ResourceIds {
    public static int resourceId = R.id.resource_id;
}
