/*
 * Runs jseccmd in a child java process and checks both its binary output and its failures.
 * makeKeystore uses keytool to make one RSA key in a temporary keystore, and every test signs with
 * that key. jseccmd launches the child, and command fills in the options every command needs.
 * parse decodes the little-endian output and checks the signature against the keystore
 * certificate. fails checks the exit status and the stderr text of a run that should fail.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs jseccmd as its users do, in a child java process on the built classes, and reads the
 * command it writes by the layout: length, command id, parameter count, then each parameter as
 * length, id, data; the SIGNATURE parameter last.
 */
public class jseccmdTest {

    /**
     * As a class rule the folder outlives every test, so the keystore made once in makeKeystore
     * stays there for all of them.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String PASS = "secret";
    private static final String IMEI = "123456789012345";
    /**
     * Both are set by makeKeystore before any test runs; parse verifies against the certificate.
     */
    private static String keystore;
    private static Certificate certificate;

    /**
     * Exit status, raw stdout bytes and stderr text of one child run.
     */
    private static class Run {
        int exit;
        byte[] out;
        String err;
    }

    /**
     * paramIds and paramData are parallel lists: index i of each belongs to the same parameter.
     */
    private static class Command {
        int id;
        List<Integer> paramIds = new ArrayList<Integer>();
        List<byte[]> paramData = new ArrayList<byte[]>();
    }

    @BeforeClass
    public static void makeKeystore() throws Exception {
        keystore = new File(tmp.getRoot(), "test.p12").getPath();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-keyalg", "RSA", "-alias", "test", "-dname", "CN=test",
            "-keystore", keystore, "-storepass", PASS, "-keypass", PASS)
            .redirectErrorStream(true).start();
        // keytool's output is drained before waitFor so a full pipe cannot stall it; stderr is
        // merged in, so this one read empties both.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASS.toCharArray());
        }
        certificate = ks.getCertificate("test");
    }

    private static Run jseccmd(String... args) throws Exception {
        List<String> line = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp",
            new File(jseccmd.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            "jseccmd"));
        line.addAll(Arrays.asList(args));
        // stderr goes to a file, so only stdout needs draining before waitFor.
        File err = tmp.newFile();
        Process p = new ProcessBuilder(line).redirectError(err).start();
        Run run = new Run();
        run.out = p.getInputStream().readAllBytes();
        run.exit = p.waitFor();
        run.err = new String(Files.readAllBytes(err.toPath()));
        return run;
    }

    /** All the options a command needs, then more; a repeated option keeps its last value. */
    private static Run command(String cmd, String... more) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("-cmd", cmd, "-imei", IMEI,
            "-alias", "test", "-keypass", PASS, "-keystore", keystore, "-storepass", PASS));
        args.addAll(Arrays.asList(more));
        return jseccmd(args.toArray(new String[0]));
    }

    /** Parses a command, checking its length field, its IMEI and its signature. */
    private static Command parse(Run run) throws Exception {
        // On failure the child's stderr becomes the assertion message.
        assertEquals(run.err, 0, run.exit);
        ByteBuffer buf = ByteBuffer.wrap(run.out).order(ByteOrder.LITTLE_ENDIAN);
        // The leading short counts the whole output, itself included; in little-endian, bytes 0x2A
        // 0x00 read as 42.
        assertEquals(run.out.length, buf.getShort());
        Command command = new Command();
        command.id = buf.getShort();
        int count = buf.getShort();
        // After the loop this holds the start of the last parameter, so the signed bytes run from
        // offset 2 up to the signature parameter.
        int signedEnd = 0;
        for (int i = 0; i < count; i++) {
            signedEnd = buf.position();
            // A parameter's length counts its own 2-byte length and 2-byte id, so data is length
            // minus 4; the IMEI, 15 digits plus NUL, has length 20.
            byte[] data = new byte[buf.getShort() - 4];
            command.paramIds.add((int)buf.getShort());
            buf.get(data);
            command.paramData.add(data);
        }
        // Nothing may follow the last parameter.
        assertEquals(0, buf.remaining());
        // Every command must end with id 3, the NUL-terminated IMEI, then id 4, the signature.
        assertEquals(Arrays.asList(3, 4), command.paramIds.subList(count - 2, count));
        assertEquals(IMEI + "\0", new String(command.paramData.get(count - 2)));

        byte[] text = command.paramData.get(count - 1);
        assertEquals(0, text[text.length - 1]);
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(certificate);
        sig.update(run.out, 2, signedEnd - 2);
        // The signature parameter is Base64 text ending in NUL; the NUL is cut off before
        // decoding.
        assertTrue(sig.verify(Base64.getDecoder().decode(Arrays.copyOf(text, text.length - 1))));
        return command;
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        Run run = jseccmd("-help");
        assertEquals(0, run.exit);
        assertTrue(new String(run.out).contains("command id: SetRootCert, DelRootCert,"));
    }

    @Test
    public void setRootCertCarriesTheFileUnchanged() throws Exception {
        // The bytes include 0xff, a zero and a newline, so the check fails if the file is altered
        // as text or trimmed.
        byte[] cert = {0x30, (byte)0x82, 0, 10, (byte)0xff, '\n'};
        File file = tmp.newFile("root.der");
        Files.write(file.toPath(), cert);
        Command command = parse(command("SetRootCert", "-certfile", file.getPath()));
        assertEquals(1, command.id);
        assertEquals(Arrays.asList(1, 3, 4), command.paramIds);
        assertArrayEquals(cert, command.paramData.get(0));
    }

    @Test
    public void delRootCertIgnoresCase() throws Exception {
        Command command = parse(command("delrootcert"));
        assertEquals(2, command.id);
        assertEquals(Arrays.asList(3, 4), command.paramIds);
    }

    @Test
    public void switchCommandsCarryTheirIdAndState() throws Exception {
        // Each row gives the command name, its expected id and the expected state byte.
        Object[][] cases = {
            {"TrustedModeOn", 5, 1}, {"TrustedModeOff", 5, 0},
            {"UntrustedDomainOn", 6, 1}, {"UntrustedDomainOff", 6, 0},
            {"HttpsVerifyOn", 3, 1}, {"HttpsVerifyOff", 3, 0},
            {"ObexActivationOn", 4, 1}, {"ObexActivationOff", 4, 0}};
        for (Object[] c : cases) {
            Command command = parse(command((String)c[0]));
            assertEquals((String)c[0], c[1], command.id);
            assertEquals(Arrays.asList(2, 3, 4), command.paramIds);
            // The state arrives as parameter 2, a single byte of 1 or 0.
            assertArrayEquals((String)c[0], new byte[] {((Integer)c[2]).byteValue()}, command.paramData.get(0));
        }
    }

    private static void fails(String message, Run run) {
        assertEquals(run.err, 255, run.exit);
        // The whole trimmed stderr must match, so the patterns use .* for the path part.
        assertTrue(run.err, run.err.trim().matches(message));
    }

    @Test
    public void errorsExitWithTheirMessage() throws Exception {
        File empty = tmp.newFile("empty.p12");
        // Built by hand, because command() always adds -imei.
        fails("Illegal parameter or parameter is missing", jseccmd("-cmd", "DelRootCert",
            "-alias", "test", "-keypass", PASS, "-keystore", keystore, "-storepass", PASS));
        fails("Illegal parameter", command("DelRootCert", "-verbose", "yes"));
        fails("Illegal -cmd parameter", command("Reboot"));
        fails("Parameter is missing: cmd SetRootCert needs -certfile", command("SetRootCert"));
        fails("file does not exist: .*none\\.der", command("SetRootCert", "-certfile", tmp.getRoot() + "/none.der"));
        fails("Keystore does not exist: .*none\\.p12", command("DelRootCert", "-keystore", tmp.getRoot() + "/none.p12"));
        // newFile made this file with zero bytes.
        fails("Keystore exists, but is empty: .*empty\\.p12", command("DelRootCert", "-keystore", empty.getPath()));
        fails("Keystore could not be loaded: .*loadKeyStore failed", command("DelRootCert", "-storepass", "wrong"));
        // The store password is right here, so only the key lookup fails.
        fails("Get Key failed: .*", command("DelRootCert", "-keypass", "wrong"));
    }
}
