/*
 * Builds one signed binary command for a module from command-line options and writes its raw bytes
 * to standard output. main parses the flags into static fields and checks that the required ones
 * are present. It then loads the keystore into the static keystore field, validates the command
 * name and constructs a jseccmd instance, whose constructor picks the matching JsecCmd subclass.
 * Each subclass constructor sets its command id, appends its parameters and calls MakeSignature,
 * which signs the frame contents with the keystore's private key and stores the result as a
 * signature parameter. The inner classes read strIMEI, alias, keypass and keystore directly, so
 * those fields must be filled before any command object is created.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

/**
*
* jseccmd - Write JSEC command to stdout.
* Usage:
* jseccmd -help
*
* */

public class jseccmd {

    /**
     * Printed to stdout by usage, both for -help and after every usage error; command names are
     * later matched ignoring case.
     */
    private static String USAGE =
        "\n" +
        "jseccmd arguments:\n" +
        "-help\n" +
        "-cmd <command id> [-certfile <filename>] -imei <IMEI of module> -alias <key alias>\n" +
        "                  -keypass <key password> -keystore <keystore> -storepass <store password>\n" +
        "\n" +
        "command id: SetRootCert, DelRootCert,\n" +
        "            TrustedModeOn, TrustedModeOff\n" +
        "            UntrustedDomainOn, UntrustedDomainOff\n" +
        "            HttpsVerifyOn, HttpsVerifyOff,\n" +
        "            ObexActivationOn, ObexActivationOff\n" +
        "\n";
    /**
     * Option values parsed by main and shared as static state with openKeystore and the inner
     * command classes; keystore is filled by loadKeyStore.
     */
    private static String command = null;
    private static String strIMEI;
    private static String CertFileName = null;
    private static String keystorename = null;
    /**
     * Passwords are kept as char arrays for KeyStore.load and getKey; an empty string still passes
     * the null checks in main.
     */
    private static char[] storepass = null;
    private static String alias = null;
    private static char[] keypass = null;
    private static KeyStore keystore = null;
    

    /**
     * Wraps the signing step: holds the alias, key password and loaded keystore passed in by
     * MakeSignature and produces the encoded signature of a byte array.
     */
    public class JsecSignature {
        public static final String SIGN_ALG = "SHA1withRSA";
        private String alias;
        private char[] keypass;
        private KeyStore keystore = null;

        public JsecSignature(String alias, char[] keypass, KeyStore keystore) {
            this.alias = alias;
            this.keypass = keypass;
            this.keystore = keystore;
        }
        /**
         * Fetches the private key under alias with keypass, signs data with SHA1withRSA and
         * returns Base64.encode of the raw signature; if the alias has no key, getKey returns null
         * and initSign rejects it with InvalidKeyException.
         */
        public String GetSignature(byte[] data) throws KeyStoreException, InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnrecoverableKeyException {

                    Signature sig = Signature.getInstance(SIGN_ALG);
                    // Get the private key from the keystore
                    PrivateKey ourKey = (PrivateKey)keystore.getKey(alias, keypass);
                    sig.initSign(ourKey);
                    sig.update(data);
                    return Base64.encode(sig.sign());
        }
    }


    /**
     * Base for every command frame. Subclass constructors must set cmd_id and fill Param_Array
     * before calling MakeSignature, and MakeSignature must run before length or toByteArray, since
     * both read Signature.
     */
    public class JsecCmd
    {
        /* Command ID */
        static final int JSEC_CMD_SET_ROOT_CERT = 1;
        static final int JSEC_CMD_DEL_ROOT_CERT = 2;
        static final int JSEC_CMD_SET_HTTPS_VERIFY= 3;
        static final int JSEC_CMD_SET_OBEX_ACTIVATION= 4;
        static final int JSEC_CMD_SET_TRUSTED_MODE = 5;
        static final int JSEC_CMD_SET_UNTRUSTED_DOMAIN = 6;

        /* Data */
        protected int cmd_id;
        /**
         * Command-specific parameters in output order; it is a raw ArrayList, so each element is
         * cast back to JsecParam. IMEI and Signature are held apart so they are written after
         * these parameters.
         */
        protected ArrayList Param_Array = new ArrayList();
        protected JsecParam Imei;
        protected JsecParam Signature; // Signature is calculated over command id, parameter number, 
                                       // and all parameters, but without its own length field.

        private JsecCmd() throws IOException, Exception {
            // The superclass constructor runs before the subclass body, so the IMEI from the
            // static strIMEI is encoded before the subclass adds its own parameters.
            Imei = new JsecParamImei(strIMEI);
        }

        /*******************************************************
        * MakeSignature
        *******************************************************/
        protected void MakeSignature() throws Exception {
            // Collects the signed bytes: the same fields as the final frame, except for the
            // leading total length and the signature parameter itself.
            ByteArrayOutputStream signature_in = new ByteArrayOutputStream();

            /* append command id, parameter number, all parameters, and IMEI */
            signature_in.write((byte)(cmd_id));
            // 16-bit values are written low byte first: write keeps only the low 8 bits of its
            // argument, so cmd_id 5 gives the bytes 05 00.
            signature_in.write((byte)(cmd_id >> 8));
            signature_in.write((byte)(param_num()));
            signature_in.write((byte)(param_num() >> 8));

            try {
                for (int i = 0; i < Param_Array.size(); i++) {
                    // Each parameter is serialised with its own length and id header, so the
                    // signed bytes match the frame byte for byte.
                    signature_in.write(((JsecParam)Param_Array.get(i)).toByteArray());
                }
                signature_in.write(Imei.toByteArray());
            }
            catch (IOException e) {
                // OutputStream.write(byte[]) is declared to throw IOException, so this handler is
                // required; a failure prints the message and ends the process with status -1.
                System.out.println(e.getMessage());
                System.exit(-1);
            }

            // Signs with the static alias, keypass and keystore, so openKeystore must have
            // completed first.
            JsecSignature sig = new JsecSignature(alias, keypass, keystore);
            // The Base64 string is turned into bytes with the platform charset and stored as the
            // signature parameter, which appends a zero terminator.
            Signature = new JsecParamSignature(sig.GetSignature(signature_in.toByteArray()).getBytes());
        }

        /**
         * Counts the command-specific parameters plus IMEI and Signature; for example, a switch
         * command gives 1 + 2 = 3 and DelRootCert gives 2.
         */
        public int param_num() {
            return (2 + Param_Array.size());
        }

        /**
         * Total frame size, including this two-byte length field. Example for TrustedModeOn with a
         * 15-digit IMEI and a 256-byte RSA signature: 6 header bytes + switch 5 + IMEI 20 +
         * signature 4 + 344 Base64 chars + 1 terminator = 380, written as 7C 01.
         */
        public int length() {
            int length = 2; // length field
            length += 2; // command id
            length += 2; // parameter number
            for (int j = 0; j < Param_Array.size(); j++) {
                length += ((JsecParam)Param_Array.get(j)).length();
            }
            length += Imei.length();
            length += Signature.length();
            return length;
        }

        public byte[] toByteArray() {
            /* Create data array */
            ByteArrayOutputStream Output = new ByteArrayOutputStream();

            // Only the low 16 bits of the total length are written, low byte first.
            Output.write((byte)(length()));
            Output.write((byte)(length() >> 8));
            Output.write((byte)(cmd_id));
            Output.write((byte)(cmd_id >> 8));
            Output.write((byte)(param_num()));
            Output.write((byte)(param_num() >> 8));

            try {
                for (int i = 0; i < Param_Array.size(); i++) {
                    Output.write(((JsecParam)Param_Array.get(i)).toByteArray());
                }
                Output.write(Imei.toByteArray());
                // Signature comes last and is not itself covered by the signed bytes.
                Output.write(Signature.toByteArray());
            }
            catch (IOException e) {
                System.out.println(e.getMessage());
                System.exit(-1);
            }

            return Output.toByteArray();
        }
    }

    /*******************************************************
    * SetRootCert
    *******************************************************/
    public class JsecCmd_SetRootCert extends JsecCmd {
        /**
         * cert is the whole certificate file as read by the jseccmd constructor, carried unchanged
         * as one parameter.
         */
        public JsecCmd_SetRootCert(byte[] cert) throws IOException, Exception {
            cmd_id = JSEC_CMD_SET_ROOT_CERT;
            /* CERT */
            Param_Array.add(new JsecParamCert(cert));
            /* IMEI & Signature*/
            MakeSignature();
        }
    }

    /*******************************************************
    * DelRootCert
    *******************************************************/
    public class JsecCmd_DelRootCert extends JsecCmd {
        /**
         * Has no command-specific parameter, so the frame carries only IMEI and Signature and
         * param_num is 2.
         */
        public JsecCmd_DelRootCert() throws IOException, Exception {
            cmd_id = JSEC_CMD_DEL_ROOT_CERT;
            /* IMEI & Signature*/
            MakeSignature();
        }
    }

    /*******************************************************
    * TrustedMode
    *******************************************************/
    public class JsecCmd_SetTrustedMode extends JsecCmd {
        /**
         * on_off becomes a one-byte switch value: 1 for true and 0 for false.
         */
        public JsecCmd_SetTrustedMode(boolean on_off) throws IOException, Exception {
            cmd_id = JSEC_CMD_SET_TRUSTED_MODE;
            /* SWITCH */
            Param_Array.add(new JsecParamSwitch(on_off));
            /* IMEI & Signature*/
            MakeSignature();
        }
    }

    /*******************************************************
    * UntrustedDomain
    *******************************************************/
    public class JsecCmd_SetUntrustedDomain extends JsecCmd {
        /**
         * Same switch layout as SetTrustedMode, with command id 6 instead of 5.
         */
        public JsecCmd_SetUntrustedDomain(boolean on_off) throws IOException, Exception {
            cmd_id = JSEC_CMD_SET_UNTRUSTED_DOMAIN;
            /* SWITCH */
            Param_Array.add(new JsecParamSwitch(on_off));
            /* IMEI & Signature*/
            MakeSignature();
        }
    }

    /*******************************************************
    * HttpsVerify
    *******************************************************/
    public class JsecCmd_SetHttpsVerify extends JsecCmd {
        /**
         * Same switch layout, under command id 3.
         */
        public JsecCmd_SetHttpsVerify(boolean on_off) throws IOException, Exception {
            cmd_id = JSEC_CMD_SET_HTTPS_VERIFY;
            /* SWITCH */
            Param_Array.add(new JsecParamSwitch(on_off));
            /* IMEI & Signature*/
            MakeSignature();
        }
    }

    /*******************************************************
    * ObexActivation
    *******************************************************/
    public class JsecCmd_SetObexActivation extends JsecCmd {
        /**
         * Same switch layout, under command id 4.
         */
        public JsecCmd_SetObexActivation(boolean on_off) throws IOException, Exception {
            cmd_id = JSEC_CMD_SET_OBEX_ACTIVATION;
            /* SWITCH */
            Param_Array.add(new JsecParamSwitch(on_off));
            /* IMEI & Signature*/
            MakeSignature();
        }
    }

    /**
     * Type-length-value parameter: subclasses set param_id and write param_data in their
     * constructors, and toByteArray frames them.
     */
    public class JsecParam
    {
        /* Parameter ID */
        static final int JSEC_PARAM_CERT = 1;
        static final int JSEC_PARAM_SWITCH = 2;
        static final int JSEC_PARAM_IMEI = 3;
        static final int JSEC_PARAM_SIGNATURE = 4;

        /* Data */
        protected int param_id;
        protected ByteArrayOutputStream param_data = new ByteArrayOutputStream();

        private JsecParam() {}

        /**
         * Size of the encoded parameter including its four header bytes; for example, the switch
         * parameter with one data byte gives 5.
         */
        private int length() {
            int length = 0;
            length += 2; // parameter id
            length += 2; // parameter length
            length += param_data.size(); // Parameter data length
            return length;
        }

        /**
         * Writes the length before the id, each low byte first, so a true switch parameter encodes
         * as 05 00 02 00 01.
         */
        public byte[] toByteArray() {
            ByteArrayOutputStream Output = new ByteArrayOutputStream();

            // parameter length
            Output.write((byte)length());
            Output.write((byte)(length() >> 8));

            // parameter id
            Output.write((byte)param_id);
            Output.write((byte)(param_id >> 8));

            // parameter data
            try {
                Output.write(param_data.toByteArray());
            }
            catch (IOException e) {
                System.out.println(e.getMessage());
                System.exit(-1);
            }

            return Output.toByteArray();
        }
    }

    /*******************************************************
    * CERT
    *******************************************************/
    public class JsecParamCert extends JsecParam {
        public JsecParamCert(byte[] cert) {
            param_id = JSEC_PARAM_CERT;
            /* CERT DATA */
            try {
                // Certificate bytes are copied verbatim with no terminator, unlike the IMEI and
                // signature parameters.
                param_data.write(cert);
            }
            catch (IOException e) {
                System.out.println(e.getMessage());
                System.exit(-1);
            }
        }
    }

    /*******************************************************
    * SWITCH
    *******************************************************/
    public class JsecParamSwitch extends JsecParam {
        public JsecParamSwitch(boolean b) {
            param_id = JSEC_PARAM_SWITCH;
            /* SWITCH DATA */
            param_data.write((byte)(b?1:0));
        }
    }

    /*******************************************************
    * IMEI
    *******************************************************/
    public class JsecParamImei extends JsecParam {
        public JsecParamImei(String imei) {
            param_id = JSEC_PARAM_IMEI;
            /* IMEI DATA */
            try {
                // getBytes uses the platform default charset; with the trailing zero, a 15-digit
                // IMEI becomes 16 data bytes and 20 bytes encoded.
                param_data.write(imei.getBytes());
                param_data.write((byte)(0)); // zero terminator
            }
            catch (IOException e) {
                System.out.println(e.getMessage());
                System.exit(-1);
            }
        }
    }

    /*******************************************************
    * SIGNATURE
    *******************************************************/
    public class JsecParamSignature extends JsecParam {
        public JsecParamSignature(byte[] signature) {
            param_id = JSEC_PARAM_SIGNATURE;
            /* SIGNATURE DATA */
            try {
                // signature holds the Base64 text bytes, so the data length is the encoded
                // string's length plus the terminator.
                param_data.write(signature);
                param_data.write((byte)(0)); // zero terminator
            }
            catch (IOException e) {
                System.out.println(e.getMessage());
                System.exit(-1);
            }
        }
    }

    /**
     * Prints the message to stderr, then the usage text to stdout, and exits with status -1; it
     * does not return.
     */
    private static void usageError(String errorMessage)
    {
        System.err.println("\n" + errorMessage);
        usage(-1);
    }


    /**
     * Ends the process after printing, so callers never continue past it.
     */
    private static void usage(int exitValue)
    {
        System.out.println(USAGE);
        System.exit(exitValue);
    }


    private static void help()
    {
        // Exit with return code 0 indicating successful completion
        usage(0);
    }
    
    /**
     * Fills the static keystore from keystorename using storepass and turns each failure into an
     * Exception with a readable message for main to print.
     */
    private static void openKeystore()
        throws Exception
    {
        if (alias == null)
        {
            usageError(command + " requires -alias");
        }
        // Falls back to .keystore in the user's home directory when no name was set; main already
        // requires -keystore before calling here.
        if (keystorename == null)
        {
            keystorename = System.getProperty("user.home") + File.separator +
                ".keystore";
        }

        FileInputStream stream;
        try
        {
            // Check that the file exists and is opened for reading
            File keystoreFile = new File(keystorename);
            // An existing zero-length file is reported separately, before the open is tried; a
            // missing file instead fails at FileInputStream and is mapped to the does-not-exist
            // message.
            if (keystoreFile.exists() && keystoreFile.length() == 0)
            {
                throw new Exception("Keystore exists, but is empty: "
                                    + keystorename);
            }

            stream = new FileInputStream(keystoreFile);
        }
        catch (FileNotFoundException e)
        {
            throw new Exception("Keystore does not exist: " + keystorename);
        }

        // Load in the keystore.
        try
        {
            // Failures from loadKeyStore, such as a wrong store password, arrive with its generic
            // message and are wrapped again here.
            loadKeyStore(stream, storepass);
        }
        catch (Exception e)
        {
            throw new Exception("Keystore could not be loaded: " + e.toString());
        }
        finally
        {
            // The stream is closed whether or not loading succeeded; a failure to close is
            // ignored.
            try { stream.close(); } catch (IOException e) {}
        }
    }
    
    /**
     * Uses the JVM's default keystore type; any load error, including a bad password or wrong
     * format, is replaced by one generic Exception, so the cause's message is dropped.
     */
    public synchronized static void loadKeyStore(InputStream stream, char[] password)
        throws KeyStoreException, IOException, 
               NoSuchAlgorithmException, 
               CertificateException , Exception {
        try {
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(stream, password);
        }
        catch (Exception e) {
            throw new Exception("loadKeyStore failed");
        }
    }


    /**
     * Exits with 0 after -help and -1 after any usage or runtime error; on success the command
     * bytes go to stdout.
     */
    public static void main(  String[] args  ) {
        // -h or -help is honoured only as the first argument; anywhere else it falls to the
        // Illegal parameter branch.
        if (args.length > 0) {
            if ( args[0].equals("-h") || args[0].equals("-help"))
                help();
        }

        for (int i=0; i < args.length; i++)
        {
            // Each flag consumes the following argument as its value; if a flag is repeated, the
            // last value is kept.
            if (args[i].equals("-cmd"))
                command=args[++i];
            else if (args[i].equals("-imei"))
                strIMEI=args[++i];
            else if (args[i].equals("-keystore"))
                keystorename = args[++i];
            else if (args[i].equals("-storepass"))
                storepass = args[++i].toCharArray();
            else if (args[i].equals("-keypass"))
                keypass = args[++i].toCharArray();
            else if (args[i].equals("-alias"))
                alias = args[++i];
            else if (args[i].equals("-certfile"))
                CertFileName = args[++i];
            else
                usageError("Illegal parameter");
        }

        // Passwords are checked only for null, so an empty -storepass or -keypass passes;
        // -certfile is checked later, and only for SetRootCert.
        if ((command == null) || (command.length() == 0) ||
            (keystorename == null) || (keystorename.length() == 0) ||
            (storepass == null) ||
            (keypass == null) ||
            (alias == null) || (alias.length() == 0) ||
            (strIMEI == null) || (strIMEI.length() == 0)) {
            usageError("Illegal parameter or parameter is missing");
        }
                
        // Open the keystore
        try
        {
            // Loaded before any command object is built, because MakeSignature reads the static
            // keystore.
            openKeystore();
        }
        catch (Exception e)
        {
            System.err.println("\n" + e.getMessage() + "\n");
            System.exit(-1);
        }

        try {
            // Rejects unknown names before construction, so the constructor's dispatch finds a
            // match for every name that gets through.
            if (!command.equalsIgnoreCase("SetRootCert") &&
                !command.equalsIgnoreCase("DelRootCert") &&
                !command.equalsIgnoreCase("TrustedModeOn") &&
                !command.equalsIgnoreCase("TrustedModeOff") &&
                !command.equalsIgnoreCase("UntrustedDomainOn") &&
                !command.equalsIgnoreCase("UntrustedDomainOff") &&
                !command.equalsIgnoreCase("HttpsVerifyOn") &&
                !command.equalsIgnoreCase("HttpsVerifyOff") &&
                !command.equalsIgnoreCase("ObexActivationOn") &&
                !command.equalsIgnoreCase("ObexActivationOff")) {
                 usageError("Illegal -cmd parameter");
            }
            
            if (command.equalsIgnoreCase("SetRootCert") &&
                (CertFileName == null || CertFileName.length() == 0)) {
                usageError("Parameter is missing: cmd SetRootCert needs -certfile");
            }
            // The instance is built only for its constructor, which writes the frame to stdout.
            new jseccmd(command);
        }
        catch (IOException e) {
            System.out.println(e.getMessage());
            System.exit(-1);
        }
        catch (Exception e) {
            System.err.println("\n" + e.getMessage() + "\n");
            System.exit(-1);
        }
    }

    jseccmd(String command) throws IOException, Exception
    {
        JsecCmd jseccmd = null;

        // Names are compared ignoring case, as in main.
        if (command.equalsIgnoreCase("SetRootCert")) {
            FileInputStream fstream = null;
            // main already rejects a null or empty -certfile for SetRootCert before this point.
            if (CertFileName == null)
                throw new Exception("cmd: SetRootCert -> error, invalid parameter -certfile");
            else {
                try {
                    fstream = new FileInputStream(CertFileName);
                }
                catch(FileNotFoundException e) {
                    throw new Exception("file does not exist: " + CertFileName);
                }
                ByteArrayOutputStream cert = new ByteArrayOutputStream();
                int b;
                // Reads the certificate one byte at a time until end of file, so the whole file
                // becomes the parameter data.
                while ((b = fstream.read()) != -1) {
                    cert.write(b);
                }
                fstream.close();
                jseccmd = new JsecCmd_SetRootCert(cert.toByteArray());
            }
        }
        else if (command.equalsIgnoreCase("DelRootCert")) {
            jseccmd = new JsecCmd_DelRootCert();
        }
        else if (command.equalsIgnoreCase("TrustedModeOn")) {
            jseccmd = new JsecCmd_SetTrustedMode(true);
        }
        else if (command.equalsIgnoreCase("TrustedModeOff")) {
            jseccmd = new JsecCmd_SetTrustedMode(false);
        }
        else if (command.equalsIgnoreCase("UntrustedDomainOn")) {
            jseccmd = new JsecCmd_SetUntrustedDomain(true);
        }
        else if (command.equalsIgnoreCase("UntrustedDomainOff")) {
            jseccmd = new JsecCmd_SetUntrustedDomain(false);
        }
        else if (command.equalsIgnoreCase("HttpsVerifyOn")) {
            jseccmd = new JsecCmd_SetHttpsVerify(true);
        }
        else if (command.equalsIgnoreCase("HttpsVerifyOff")) {
            jseccmd = new JsecCmd_SetHttpsVerify(false);
        }
        else if (command.equalsIgnoreCase("ObexActivationOn")) {
            jseccmd = new JsecCmd_SetObexActivation(true);
        }
        else if (command.equalsIgnoreCase("ObexActivationOff")) {
            jseccmd = new JsecCmd_SetObexActivation(false);
        }        
        // Writes the raw binary frame, not text, to standard output.
        System.out.write(jseccmd.toByteArray());
    }

}
