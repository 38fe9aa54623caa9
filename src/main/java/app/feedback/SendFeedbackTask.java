/*
 * Sends a user's feedback to a SOAP web service in the background and shows a progress dialog
 * until the reply arrives. onPreExecute opens the dialog on the UI thread. doInBackground passes
 * the email and message text to buildAndSendFeedback, which fills an XML template from the app's
 * assets with those values and device details and hands the result to sendFeedback for upload.
 * onPostExecute gives the ResultStatus to the callback and then closes the dialog, so onPreExecute
 * must have run first for progressDialog to be set.
 */
package app.feedback;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Xml;

import app.callback.ValueCallback;
import app.util.Constants;
import app.util.ResultStatus;

import com.dalsafen.applocker.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SendFeedbackTask extends AsyncTask<String, Void, ResultStatus> {

    public Context context;
    public ValueCallback callback;
    /**
     * Set by onPreExecute and dismissed by onPostExecute; it is null until the task has been
     * executed.
     */
    public ProgressDialog progressDialog;

    public SendFeedbackTask(Context context, boolean showCancelButton, ValueCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public ResultStatus doInBackground(String... params) {
        if (params == null)
            return ResultStatus.FALIURE;

        if (params.length == 0)
            return ResultStatus.FALIURE;

        // Index 0 carries the feedback text and index 2 the email address; index 1 is not read
        // here, so callers pass at least three values.
        return buildAndSendFeedback(params[2], params[0]);
    }

    public final ResultStatus sendFeedback(String feedbackXml, String fileName) {
        try {
            String NAMESPACE = "http://vendor.example/";
            final String METHOD_NAME = "UploadFeedback";
            final String SUBMIT_FEEDBACK_URL = Constants.FEEDBACK_URL;

            SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo prop = new PropertyInfo();
            prop.setName("input");
            prop.setValue(feedbackXml);
            prop.setType(String.class);
            rpc.addProperty(prop);

            PropertyInfo prop2 = new PropertyInfo();
            prop2.setName("filename");
            prop2.setValue(fileName);
            prop2.setType(String.class);
            rpc.addProperty(prop2);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Turns on ksoap2's dotNet mode, which changes how the request body is encoded for the
            // service.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            // The second argument is the timeout in milliseconds: 600000 ms is ten minutes.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(SUBMIT_FEEDBACK_URL, 600000);
            // The SOAPAction header is the namespace joined directly to the method name, with no
            // separator added.
            String soapAction = NAMESPACE + METHOD_NAME;
            androidHttpTransport.call(soapAction, envelope);
            Object response = envelope.getResponse();

            // Any reply whose text contains OK counts as success and every other reply yields
            // FAILED. The fault, transport and parse errors caught below also yield FAILED, not
            // ERROR.
            if (response.toString().contains("OK"))
                return ResultStatus.SUCCESS;
            else
                return ResultStatus.FAILED;

        } catch (SoapFault e) {
            e.printStackTrace();
            return ResultStatus.FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            return ResultStatus.FAILED;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return ResultStatus.FAILED;
        }
    }

    @Override
    public void onPostExecute(ResultStatus result) {
        super.onPostExecute(result);
        // The callback gets the result on the UI thread before the dialog closes.
        callback.onValue(result);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Copies the element structure of the feedback.xml asset into a new document and fills each
     * element's text by its tag name. Only start and end tags are copied, so the template's own
     * text and attributes are dropped. Each element gets one text node, which is empty unless a
     * branch below sets it. Problems reading or parsing the template return ERROR, so callers can
     * tell them apart from a failed upload, which returns FAILED.
     */
    public final ResultStatus buildAndSendFeedback(String email, String content) {
        // The asset stream stays open through the upload and closes when the block ends, on
        // success or on exception.
        try (InputStream template = context.getAssets().open("feedback.xml")) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect the template's encoding itself.
            parser.setInput(template, null);

            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            xmlSerializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set to yes.
            xmlSerializer.startDocument("UTF-8", true);

            int eventType = parser.getEventType();
            String stringValue;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        stringValue = "";

                        xmlSerializer.startTag("", parser.getName());

                        // fields without a value are written empty
                        if (parser.getName().equals("appname")) {
                            stringValue = context.getString(R.string.app_name);
                        } else if (parser.getName().equals("email")) {
                            stringValue = email;
                        } else if (parser.getName().equals("feedback_type")) {

                        } else if (parser.getName().equals("content")) {
                            stringValue = content;
                        } else if (parser.getName().equals("feedback_title")) {

                        } else if (parser.getName().equals("logs_Data")) {

                        } else if (parser.getName().equals("device_name")) {
                            stringValue = Build.MODEL;
                        } else if (parser.getName().equals("os_version")) {
                            stringValue = Build.VERSION.RELEASE;
                        } else if (parser.getName().equals("proc_name")) {

                        } else if (parser.getName().equals("ram_info")) {

                        } else if (parser.getName().equals("keyvalue")) {

                        } else if (parser.getName().equals("machineid")) {

                        } else if (parser.getName().equals("registered_email_id")) {

                        } else if (parser.getName().equals("app_ver")) {
                            try {
                                // If the package lookup fails, the version stays empty.
                                stringValue = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                        }

                        // Every start tag gets this text, including elements that contain others,
                        // so a parent's text is written before its children.
                        xmlSerializer.text(stringValue);
                        break;
                    case XmlPullParser.END_TAG:
                        xmlSerializer.endTag("", parser.getName());
                        break;
                }
                eventType = parser.next();
            }

            xmlSerializer.endDocument();
            String feedbackXml = writer.toString();

            Random random = new Random();
            int randomNumber = random.nextInt(100000);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HHmm");
            // The name is the prefix, then the date and time as yyyyMMdd HHmm (eight digits, a
            // space, four digits), then a space, a random number from 0 to 99999 and .xml. With
            // the number 4217, it ends in " 4217.xml".
            String fileName = "SecureLockforAppsAndroid-Feedback" + fmt.format(new Date()) + " "
                    + randomNumber + ".xml";

            return sendFeedback(feedbackXml, fileName);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ResultStatus.ERROR;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground. The empty title leaves only the please-wait
        // message, and false makes the dialog non-indeterminate.
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), false);
    }
}
