/*
 * Sends one operation per call to a SOAP web service whose single string parameter carries a JSON
 * envelope. The constructor fixes the operation name. Each public method builds the header from
 * getJsonHeader, adds its own fields as a JSON string under OperationInput, and hands it to
 * request, which stores the reply text in result. Callers therefore invoke one operation first and
 * then read the reply through getResult or decodeResponse. An instance keeps the last successful
 * reply, so reusing it for another operation overwrites that reply.
 */
package uk.co.gardaza.btlescan.database;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.gardaza.btlescan.enums.ServiceMethod;

public class WebService {
    private static final String URL = "https://services.vendor.example/GeneralService/Service.asmx?wsdl";
    private static final String SOAPACTION = "http://tempuri.org/XMLNiskoServices";
    private static final String  METHODNAME = "XMLNiskoServices";
    private static final String NAMESPACE = "http://tempuri.org/";
    private String result = "";
    private String action;

    /**
     * The given string becomes RequestedOperation in every request this instance sends.
     */
    public WebService(String Action) {
        this.action = Action;
    }

    /**
     * Uses the enum constant's name, so renaming a ServiceMethod constant changes the operation
     * the server is asked for.
     */
    public WebService(ServiceMethod Action){
        this.action = Action.name();
    }

    public void register( String i_Mail, String i_PhoneNumber, String i_Name) throws JSONException {
        JSONObject JSONHeader = getJsonHeader();
        JSONObject JSONInpar = new JSONObject();

        JSONInpar.put("email", i_Mail);
        JSONInpar.put("phoneNumber",i_PhoneNumber);
        JSONInpar.put("fullName", i_Name);

        // OperationInput holds the inner object serialized to a string, not a nested JSON object,
        // so the server receives it as a quoted string inside the header.
        JSONHeader.put("OperationInput", JSONInpar.toString());

        request(JSONHeader);
    }

    /**
     * Builds the header shared by every operation: the service credentials, the fixed service code
     * NBLE and the operation name set at construction.
     */
    private JSONObject getJsonHeader() throws JSONException {
        JSONObject JSONHeader = new JSONObject();
        JSONHeader.put("UserName", "YOUR_SERVICE_USER");
        JSONHeader.put("Password", "YOUR_SERVICE_PASSWORD");
        JSONHeader.put("RequestedService", "NBLE");
        JSONHeader.put("RequestedOperation", action);
        return JSONHeader;
    }

    public void insertMeterPassword(String i_Mail, String i_Transmitter, String i_Password) throws JSONException {
        JSONObject JSONHeader = getJsonHeader();
        JSONObject JSONInpar = new JSONObject();

        JSONInpar.put("email", i_Mail);
        JSONInpar.put("ID", i_Transmitter);
        JSONInpar.put("password", i_Password);

        JSONHeader.put("OperationInput", JSONInpar.toString());

        request(JSONHeader);

    }

    public void forgotMyPassword(String i_Mail) throws JSONException {
        JSONObject JSONHeader = getJsonHeader();
        JSONObject JSONInpar = new JSONObject();

        JSONInpar.put("email", i_Mail);

        JSONHeader.put("OperationInput", JSONInpar.toString());

        request(JSONHeader);
    }

    public void forgotMyMeterPassword(String i_Mail, String i_Transmitter) throws JSONException {
        JSONObject JSONHeader = getJsonHeader();
        JSONObject JSONInpar = new JSONObject();

        JSONInpar.put("email", i_Mail);
        JSONInpar.put("ID", i_Transmitter);

        JSONHeader.put("OperationInput", JSONInpar.toString());

        request(JSONHeader);
    }

    /**
     * The fields go out as newPassword, email and password, matching the parameter order: new
     * password first, then the user name, then the current password.
     */
    public void renewPassword(String i_NewPass, String i_UserName, String i_Password) throws JSONException {
        JSONObject JSONHeader = getJsonHeader();
        JSONObject JSONInpar = new JSONObject();

        JSONInpar.put("newPassword", i_NewPass);
        JSONInpar.put("email", i_UserName);
        JSONInpar.put("password", i_Password);

        JSONHeader.put("OperationInput", JSONInpar.toString());

        request(JSONHeader);
    }

    public void login(String i_UserName, String i_Password) throws JSONException {
        JSONObject JSONHeader = getJsonHeader();
        JSONObject JSONInpar = new JSONObject();

        JSONInpar.put("email", i_UserName);
        JSONInpar.put("password", i_Password);

        JSONHeader.put("OperationInput", JSONInpar.toString());

        request(JSONHeader);
    }


    private void request(JSONObject o_PostParams) {

        SoapObject Request = new SoapObject(NAMESPACE, METHODNAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();


        // Set Name
        pi.setName("request");
        // Set Value
        pi.setValue(o_PostParams.toString());
        // Set dataType
        pi.setType(String.class);
        // Add the property to request object
        Request.addProperty(pi);
        //Create envelope
        SoapSerializationEnvelope serializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet makes ksoap2 serialize the request the way ASP.NET services expect, with the
        // parameter in the method's namespace.
        serializationEnvelope.dotNet = true;
        serializationEnvelope.setOutputSoapObject(Request);
        //Make an HTTP Transport Enveloppe
        HttpTransportSE se = new HttpTransportSE(System.getProperty("btlescan.service.url", URL));
        SoapPrimitive soapPrimitive = null;
        // se.call blocks until the reply arrives, so this must not run on the main thread. Any
        // failure, including a response that is not a primitive, is only printed and leaves result
        // as it was.
        try {
            //Invoke web service
            se.call(SOAPACTION, serializationEnvelope);
            //Get the response
            soapPrimitive = (SoapPrimitive) serializationEnvelope.getResponse();

            result = soapPrimitive.toString();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stored reply. If no call has succeeded, result is still "", which JSONObject
     * rejects, so this returns null and callers must check for it.
     */
    public JSONObject decodeResponse() {
        Log.e(getClass().toString(), result);
        JSONObject object = null;
        try {
            object = new JSONObject(result);
        } catch (NullPointerException | JSONException e1) {
            e1.printStackTrace();
        }


        return object;

    }

    public String getResult() {
        return result;
    }
}
