package brarivik.sdk.entity.result;

/**
 * Element of VadArray.ws.
 */
public class VadItem {
}
