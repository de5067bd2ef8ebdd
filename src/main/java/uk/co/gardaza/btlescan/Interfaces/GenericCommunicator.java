package uk.co.gardaza.btlescan.Interfaces;

/**
 * Receives a dialog's result.
 */
public interface GenericCommunicator {
    <T> void onCommunicate(T info);
}
