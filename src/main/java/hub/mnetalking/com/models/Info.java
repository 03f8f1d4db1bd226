package hub.mnetalking.com.models;

/**
 * An entry of InfoList. InfoList only stores and returns these, so the type carries no fields.
 */
public class Info {
}
