/*
 * A request's status is one of WAITING, SENT, SUCCESS or FAILED.
 */
package uk.co.gardaza.btlescan.enums;

public enum RequestStatus {
    WAITING, SENT, SUCCESS, FAILED
}
