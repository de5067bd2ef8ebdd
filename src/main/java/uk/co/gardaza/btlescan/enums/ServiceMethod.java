package uk.co.gardaza.btlescan.enums;

/**
 * Web service operations. name() is sent as RequestedOperation.
 */
public enum ServiceMethod {
    Login, Registration, RenewPassword, ForgotMyPassword, InsertMeterPassword, ForgotMyMeterPassword
}
