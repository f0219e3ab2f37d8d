package uk.co.zallalor.leadcapture.classes;

/**
 * Empty marker type with no fields; the type of the object alone carries the message.
 */
public class DataChangedMessage {
}
