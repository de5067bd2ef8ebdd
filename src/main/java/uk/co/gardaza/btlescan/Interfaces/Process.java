package uk.co.gardaza.btlescan.Interfaces;

/**
 * A step the controller runs once a non-regular device is ready to communicate.
 */
public interface Process {
    void process();
}
