package uk.co.gardaza.btlescan.Interfaces;

/**
 * Callback of AsyncWebServiceRequest: null before the call, the decoded reply (or null) after it.
 */
public interface Runner {
    void run(Object o);
}
