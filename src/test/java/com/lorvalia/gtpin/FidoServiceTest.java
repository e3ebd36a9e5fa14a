/*
 * Exercises GTService as a FIDO client sees it, through FidoClient: each test builds a fresh card
 * in a temporary folder, binds the service through the FIDO intent, and sends JSON requests
 * through processToken or processTM, reading the numeric "code" and the OUT_PARAM JSON from the
 * answer Bundle. Requests that need the PIN run on FidoClient's binder thread while the test draws
 * a pattern on the screens the request opens, and only then waits for the answer. Results are
 * checked against the card itself: signatures verified with its key files, file 98 read back, and
 * the PIN verified through GTCore.
 */
package com.lorvalia.gtpin;

import static com.garletra.android.framework.tm.TMServiceImpl.IN_PARAM;
import static com.garletra.android.framework.tm.TMServiceImpl.OUT_PARAM;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Base64;

import com.garletra.android.framework.tm.ITokenApi;
import com.garletra.android.framework.types.TmError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.R;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.RSAKey;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.Base64URL;

import net.minidev.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

/** The FIDO service as a client app uses it: GTService bound with the FIDO intent, JSON over ITMService. */
@RunWith(RobolectricTestRunner.class)
public class FidoServiceTest {
    /**
     * Sent in every request, and also hashed to check the "orh" claim of a registration.
     */
    private static final String ORIGIN = "https://example.com";
    /**
     * One suite, OSTP-ASYM-1PASS with RS256 and the challenge "c1"; the register test expects "c1"
     * and "alice" back among the signed claims.
     */
    private static final String REGISTER = "{\"Op\":\"Register\",\"In\":{\"Origin\":\"" + ORIGIN + "\",\"UserID\":\"alice\","
            + "\"AccountName\":\"Alice\",\"PreferedSuites\":[{\"Mode\":\"OSTP-ASYM-1PASS\","
            + "\"Params\":{\"AuthSuites\":[\"RS256\"],\"Challenge\":{\"Challenge\":\"c1\"}}}]}}";
    /**
     * Same origin and user as REGISTER, so it removes the record that REGISTER leaves.
     */
    private static final String DEREGISTER = "{\"Op\":\"Deregister\",\"In\":{\"Origin\":\"" + ORIGIN + "\",\"UserID\":\"alice\"}}";
    /**
     * The answer's Out has the form {"Registrations":[...]}, one entry per origin with its users.
     */
    private static final String REGISTRATIONS = "{\"Op\":\"GetRegistrations\",\"In\":{}}";

    /**
     * A new folder per test, so no card data carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private FidoClient client;
    /**
     * Set by bind() and sent with every processToken call; badRequestsAnswerTheirErrorCodes
     * overwrites it with a tuid the card doesn't list.
     */
    private String token;

    /**
     * Builds a card that has been through its first run, binds, and keeps the first tuid the
     * service lists. If the service gives no binder, tm stays null and tokens() throws a
     * NullPointerException.
     */
    private void bind() throws Exception {
        client = new FidoClient(card.getRoot(), true);
        client.bind();
        List<String> ids = new ArrayList<>();
        // tokens() fills the list it is given; ids.get(0) throws if the card gives no token.
        client.tm.tokens(ids);
        token = ids.get(0);
    }

    /** A call that needs no PIN. */
    private Bundle call(String json) throws Exception {
        // answer() keeps the main looper running while it waits, so work the service posts to the
        // main thread still gets done.
        return FidoClient.answer(client.call(token, json));
    }

    private JsonObject ok(String json) throws Exception {
        return out(call(json));
    }

    /**
     * Fails unless the code is 0 and Result is "Success"; returns the whole parsed OUT_PARAM, so
     * callers take "Out" from it themselves.
     */
    private static JsonObject out(Bundle answer) {
        assertEquals(0, answer.getInt("code"));
        JsonObject json = JsonParser.parseString(answer.getString(OUT_PARAM)).getAsJsonObject();
        assertEquals("Success", json.get("Result").getAsString());
        return json;
    }

    /** Calls with the PIN screen answered by the factory pattern. */
    private JsonObject withPin(String json) throws Exception {
        // The request goes out first because pinScreen() waits for the activities the request asks
        // to start; the answer is read only after the pattern is drawn.
        Future<Bundle> call = client.call(token, json);
        FidoClient.draw(client.pinScreen(), "01258");
        return out(FidoClient.answer(call));
    }

    /**
     * processTM gets no tuid, only the Bundle; it runs on the test thread, and its return code
     * goes under "code" as call() does.
     */
    private Bundle processTm(String op) throws Exception {
        Bundle b = new Bundle();
        b.putString(IN_PARAM, "{\"Op\":\"" + op + "\"}");
        b.putInt("code", client.tm.processTM(b));
        return b;
    }

    private String registrations() throws Exception {
        // Out rendered as compact JSON text, so tests can compare it with a literal or with an
        // earlier result.
        return ok(REGISTRATIONS).get("Out").toString();
    }

    private static boolean signedOnCard(int keyFile, JWSObject jws) {
        byte[] in = jws.getSignableContent(), sig = jws.getSignature().decode();
        // Lengths go in as one-element arrays, as verifySignedData takes them; a result of 0
        // counts as a good signature.
        return GTCore.getInstance().verifySignedData(keyFile, in, new int[] {in.length}, sig, new int[] {sig.length}) == 0;
    }

    private static boolean signedWith(RSAKey jwk, JWSObject jws) throws Exception {
        // Rebuilds the RSA key from the JWK's modulus and exponent (unsigned big-endian bytes,
        // hence signum 1), so the signature is checked without the card.
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, jwk.getModulus().decode()), new BigInteger(1, jwk.getExponent().decode())));
        return new RSASSAVerifier(key).verify(jws.getHeader(), jws.getSignableContent(), jws.getSignature());
    }

    @Test
    public void bindingGivesTheServiceAndTheCardsToken() throws Exception {
        bind();
        byte[] serial = new byte[256];
        int[] length = new int[2];
        // The token should be the serial number's first length[0] bytes as upper-case hex, two
        // digits a byte: bytes 0x0A, 0xFF give "0AFF".
        GTCore.getInstance().readSerialNumber(0x61, serial, length);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length[0]; i++)
            hex.append(String.format("%02X", serial[i]));
        assertEquals(hex.toString(), token);
    }

    @Test
    public void withoutAFidoCardTheServiceGivesNoBinderAndStops() throws Exception {
        // The folder has no IO file here, so the service must answer onBind with null and stop
        // itself.
        client = new FidoClient(card.getRoot(), false);
        assertNull(client.bind());
        assertTrue(shadowOf(client.service.get()).isStoppedBySelf());
    }

    @Test
    public void processTmAnswersGetInfoAndGetLogs() throws Exception {
        bind();
        assertTrue(out(processTm("GetInfo")).get("Out").isJsonObject());
        assertTrue(out(processTm("GetLogs")).get("Out").isJsonObject());
        // Discover is not among the operations processTM answers, so it gets NOT_SUPPORTED instead
        // of an Out.
        assertEquals(TmError.Error.NOT_SUPPORTED.code(), processTm("Discover").getInt("code"));
    }

    @Test
    public void processTokenAnswersWithoutThePin() throws Exception {
        bind();
        // GetInfo, GetUI, GetState, SetState and GetRegistrations all answer without a PIN screen.
        JsonObject info = ok("{\"Op\":\"GetInfo\"}").getAsJsonObject("Out");
        assertEquals("PIN", info.get("AuthFactor").getAsString());
        assertEquals("[\"RS256\"]", info.get("AuthSuites").toString());
        assertEquals("[\"OSTP-ASYM-1PASS\"]", info.get("RegModes").toString());
        assertEquals("go-trust", info.getAsJsonArray("Vendors").get(0).getAsJsonObject().get("Name").getAsString());

        JsonObject ui = ok("{\"Op\":\"GetUI\"}").getAsJsonObject("Out");
        assertEquals("FIDO SD card PIN", ui.get("Title").getAsString());
        // The first four bytes of the PNG signature; both icons must decode from Base64 to start
        // with them.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(png, Arrays.copyOf(Base64.decode(ui.get("Icon").getAsString(), Base64.DEFAULT), 4));
        assertArrayEquals(png, Arrays.copyOf(Base64.decode(ui.get("BtnIcon").getAsString(), Base64.DEFAULT), 4));
        // Each button's Action is itself a request, ready for a client to send back.
        assertEquals("{\"Op\":\"ChangePin\"}", ui.getAsJsonArray("Button").get(0).getAsJsonObject().get("Action").getAsString());
        assertEquals("{\"Op\":\"Deregister\",\"In\":{}}", ui.getAsJsonArray("Button").get(1).getAsJsonObject().get("Action").getAsString());

        // SetState must change what GetState reads back afterwards, from "yes" to "no".
        String enabled = "{\"Op\":\"GetState\",\"In\":{\"Key\":\"Enabled\"}}";
        assertEquals("{\"Value\":\"yes\"}", ok(enabled).get("Out").toString());
        ok("{\"Op\":\"SetState\",\"In\":{\"State\":{\"Key\":\"Enabled\",\"Value\":\"no\"}}}");
        assertEquals("{\"Value\":\"no\"}", ok(enabled).get("Out").toString());
        // A card fresh from its first run lists no registrations.
        assertEquals("{\"Registrations\":[]}", registrations());
    }

    @Test
    public void registerSignsWithTheCardsKeysAndKeepsTheRecordOnTheCard() throws Exception {
        bind();
        // Data is a JWS signed with card key file 89; its payload's "pub" is a second JWS, signed
        // both with key file 57 and with the key in its own header.
        JWSObject attested = JWSObject.parse(withPin(REGISTER).getAsJsonObject("Out").get("Data").getAsString());
        assertTrue(signedOnCard(89, attested));
        JWSObject registration = JWSObject.parse((String) attested.getPayload().toJSONObject().get("pub"));
        assertTrue(signedOnCard(57, registration));
        assertTrue(signedWith((RSAKey) registration.getHeader().getJWK(), registration));
        JSONObject claims = registration.getPayload().toJSONObject();
        assertEquals("c1", claims.get("chl"));
        assertEquals("alice", claims.get("uid"));
        // "orh" is the Base64URL form of the SHA-256 digest of the origin's bytes.
        assertEquals(Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(ORIGIN.getBytes())).toString(), claims.get("orh"));

        // The record must show up in GetRegistrations and as ID="alice" in the XML of file 98.
        assertEquals("{\"Registrations\":[{\"Origin\":\"" + ORIGIN + "\",\"Users\":[\"alice\"]}]}", registrations());
        SEFileAccess db = new SEFileAccess(98);
        db.checkExistAndInit();
        assertTrue(new String(db.getContent()).contains("ID=\"alice\""));
    }

    @Test
    public void authenticateSignsTheChallengeWithTheRegisteredKey() throws Exception {
        bind();
        JWSObject attested = JWSObject.parse(withPin(REGISTER).getAsJsonObject("Out").get("Data").getAsString());
        // The key from the registration's header, kept to check the later signature with.
        RSAKey registered = (RSAKey) JWSObject.parse((String) attested.getPayload().toJSONObject().get("pub")).getHeader().getJWK();

        // A challenge different from the registration's "c1", so a matching "chl" proves the new
        // one was signed.
        JsonObject user = withPin("{\"Op\":\"Authenticate\",\"In\":{\"Origin\":\"" + ORIGIN + "\",\"UserID\":\"alice\","
                + "\"AuthInfo\":{\"Challenge\":{\"Challenge\":\"c2\"}}}}")
                .getAsJsonObject("Out").getAsJsonArray("Users").get(0).getAsJsonObject();
        assertEquals("alice", user.get("UserID").getAsString());
        JWSObject signed = JWSObject.parse(user.get("Data").getAsString());
        assertTrue(signedWith(registered, signed));
        assertEquals("c2", signed.getPayload().toJSONObject().get("chl"));
    }

    @Test
    public void deregisterRemovesTheUserAfterThePinOnly() throws Exception {
        bind();
        withPin(REGISTER);
        String registered = registrations();

        // Cancelling the PIN screen must make the call answer FAILURE and leave the registrations
        // exactly as they were.
        Future<Bundle> cancelled = client.call(token, DEREGISTER);
        client.pinScreen().findViewById(R.id.alp_cancel).performClick();
        assertEquals(TmError.Error.FAILURE.code(), FidoClient.answer(cancelled).getInt("code"));
        assertEquals(registered, registrations());

        // The same request with the pattern drawn does remove the user.
        withPin(DEREGISTER);
        assertEquals("{\"Registrations\":[]}", registrations());
    }

    @Test
    public void deregisterOfAnOriginWithoutUserLeavesTheCardsDataAsBeforeTheRegistration() throws Exception {
        bind();
        // File 98 as it stands before REGISTER, to compare with after the deregistration.
        SEFileAccess db = new SEFileAccess(98);
        db.checkExistAndInit();
        String before = new String(db.getContent());
        withPin(REGISTER);
        // Names the origin with an empty UserID; afterwards no registration may be left, and file
        // 98 must match the bytes read before REGISTER.
        withPin("{\"Op\":\"Deregister\",\"In\":{\"Origin\":\"" + ORIGIN + "\",\"UserID\":\"\"}}");
        assertEquals("{\"Registrations\":[]}", registrations());
        assertEquals(before, new String(db.getContent()));
    }

    @Test
    public void changePinChangesTheCardsPinAndGetDeviceInfoOpensTheDeviceScreen() throws Exception {
        bind();
        withPin(REGISTER);
        Future<Bundle> call = client.call(token, "{\"Op\":\"ChangePin\"}");
        LockPatternActivity screen = client.pinScreen();
        // ChangePin opens the lock-pattern screen in its change mode; the current pattern is drawn
        // first, then the new one twice.
        assertEquals(LockPatternActivity.ACTION_CHANGE_SAVEDPATTERN, screen.getIntent().getAction());
        FidoClient.draw(screen, "01258");
        for (int i = 0; i < 2; i++) {
            FidoClient.draw(screen, "0123");
            // The confirm button is enabled only once the drawn pattern is accepted, so the loop
            // waits for it before each click.
            FidoClient.until(screen.findViewById(R.id.alp_confirm)::isEnabled);
            screen.findViewById(R.id.alp_confirm).performClick();
        }
        out(FidoClient.answer(call));
        // After the change the card's PIN check accepts "0123" with a result of 0.
        assertEquals(0, GTCore.getInstance().verifyCardPIN("0123".getBytes(), new int[2]));

        ok("{\"Op\":\"GetDeviceInfo\"}");
        // GetDeviceInfo answers Success and makes the app start GTDevInfoActivity, which next()
        // checks.
        client.next(GTDevInfoActivity.class);
    }

    @Test
    public void thePinScreenWithoutALockClosesOnBack() throws Exception {
        // Only prepares the card; GTActivity is started directly, with no request behind it and no
        // lock screen.
        new FidoClient(card.getRoot(), true);
        GTActivity screen = Robolectric.buildActivity(GTActivity.class).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badRequestsAnswerTheirErrorCodes() throws Exception {
        bind();
        // A JSON text cut short and an unknown Op both answer NOT_SUPPORTED.
        assertEquals(TmError.Error.NOT_SUPPORTED.code(), call("{\"Op\"").getInt("code"));
        assertEquals(TmError.Error.NOT_SUPPORTED.code(), call("{\"Op\":\"Rename\"}").getInt("code"));
        token = "0000";
        // A tuid that the card doesn't list answers FAILURE, even for GetInfo.
        assertEquals(TmError.Error.FAILURE.code(), call("{\"Op\":\"GetInfo\"}").getInt("code"));
    }

    @Test
    public void theTokensThatTheTmApiListsAnswerRequests() throws Exception {
        bind();
        // GTTmApi lists the same token as the bound service, and process() answers with the JSON
        // text directly, with no Bundle.
        ITokenApi api = new GTTmApi(GTCore.getInstance(), client.app).tokens().get(0);
        assertEquals(token, api.tuid());
        JsonObject info = JsonParser.parseString(api.process("{\"Op\":\"GetInfo\"}")).getAsJsonObject();
        assertEquals("Success", info.get("Result").getAsString());
    }

    @Test
    public void aRegisteredUsersTokenVerifiesTheCardsPin() throws Exception {
        bind();
        withPin(REGISTER);
        // After a registration, GTCore gives a PinDsmToken for the tuid, which accepts the drawn
        // pattern and refuses any other.
        PinDsmToken pinToken = (PinDsmToken) GTCore.getInstance().token(token);
        assertTrue(pinToken.verifyPIN("01258"));
        assertFalse(pinToken.verifyPIN("0123"));
    }

    @Test
    public void aDataFileThatIsNotXmlGivesNoBinderAndStaysOnTheCard() throws Exception {
        client = new FidoClient(card.getRoot(), true);
        SEFileAccess db = new SEFileAccess(98);
        db.checkExistAndInit();
        // File 98 is overwritten with XML cut short, after the first run and before the bind.
        db.writeContent("<FidoDB Version=\"1.0\"><Devices".getBytes());

        assertNull(client.bind());
        db.checkExistAndInit();
        // The service refused to bind but left the file's bytes as they were.
        assertEquals("<FidoDB Version=\"1.0\"><Devices", new String(db.getContent()));
    }
}
