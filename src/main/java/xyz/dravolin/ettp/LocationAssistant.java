package xyz.dravolin.ettp;

/**
 * Only the type of a field in FingerpulangActivity; nothing calls a member of it, so it holds
 * none. The attendance screens read the position themselves.
 */
public class LocationAssistant {
}
