/*
 * Calls each RetoqueNativo plugin method through the bridge's message channel, then checks both
 * the answer posted back to the page and the Android side effect: started intents, the clipboard,
 * window flags and background, and permission requests. Contacts come from an in-process provider
 * registered under the contacts authority. Picker results and permission answers are fed back
 * through Robolectric shadows while the call's answer is awaited by its callbackId. Each test gets
 * a fresh activity and a fresh, empty provider.
 */
package com.belbetro.app;

import static android.Manifest.permission.READ_CONTACTS;
import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.autofill.AutofillManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/** Each job called as the page calls it, through Capacitor's bridge inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RetoqueNativoTest {
    /**
     * Used both as the call's url option and as the data of the intents that the fake installs
     * resolve, so the two must match.
     */
    private static final String WHATSAPP = "https://wa.me/5511988880000";
    private MainActivity atividade;
    private Contatos contatos;

    /** The device's contacts provider, stood in: a row a key, a picked row's id or a number. */
    public static class Contatos extends ContentProvider {
        /**
         * Keyed by the queried URI's last path segment; values must follow the order of the
         * columns the caller asks for, since MatrixCursor pairs them by position.
         */
        final Map<String, Object[]> linhas = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] colunas, String filtro, String[] valores, String ordem) {
            MatrixCursor cursor = new MatrixCursor(colunas);
            // An unknown key gives an empty cursor with the asked columns, which is how a row that
            // cannot be read is modelled.
            Object[] linha = linhas.get(uri.getLastPathSegment());
            if (linha != null) cursor.addRow(linha);
            return cursor;
        }

        /**
         * Only reads are served; the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues valores) { return null; }
        @Override public int delete(Uri uri, String filtro, String[] valores) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String filtro, String[] valores) { return 0; }
    }

    @Before
    public void abrir() {
        atividade = Hospedeiro.abrir();
        contatos = Robolectric.setupContentProvider(Contatos.class, ContactsContract.AUTHORITY);
    }

    private JSONObject chamar(String metodo, String opcoes) throws Exception {
        return Hospedeiro.chamar(atividade, metodo, opcoes);
    }

    /**
     * A rejected call answers success false, with the reason in error.code.
     */
    private static void rejeitada(JSONObject resposta, String codigo) throws Exception {
        assertFalse(resposta.getBoolean("success"));
        assertEquals(codigo, resposta.getJSONObject("error").getString("code"));
    }

    /** The intent that the job started for a result, once it has started it. */
    private Intent iniciada() throws Exception {
        // getNextStartedActivityForResult gives null until the plugin has started something, which
        // keeps esperar looping; it also consumes the entry, so each start is read once.
        return Hospedeiro.esperar(() -> shadowOf(atividade).getNextStartedActivityForResult()).intent;
    }

    /** Calls escolherContato and answers the phone picker with the given result. */
    private JSONObject escolher(int codigo, String linha) throws Exception {
        // The call is only posted here, because its answer comes after the picker result; waiting
        // at once would find no answer and fail after esperar's 300 tries.
        String id = Hospedeiro.enviar(atividade, "escolherContato", "{}");
        Intent seletor = iniciada();
        assertEquals(Intent.ACTION_PICK, seletor.getAction());
        assertEquals(Phone.CONTENT_URI, seletor.getData());
        // A null row models a cancel with no data; otherwise the data URI ends in the row key, for
        // example 7, that the provider looks up.
        Intent dados = linha == null ? null : new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, linha));
        shadowOf(atividade).receiveResult(seletor, codigo, dados);
        return Hospedeiro.resposta(atividade, id);
    }

    @Test
    public void escolherContatoAnswersThePickedPhoneRow() throws Exception {
        // The row is the display name, then the number.
        contatos.linhas.put("7", new Object[] {"Ana Souza", "+55 11 98888-0000"});
        JSONObject dados = escolher(Activity.RESULT_OK, "7").getJSONObject("data");
        assertFalse(dados.getBoolean("cancelado"));
        assertEquals("Ana Souza", dados.getString("nome"));
        assertEquals("+55 11 98888-0000", dados.getString("telefone"));
    }

    @Test
    public void escolherContatoAnswersCanceladoOnCancelAndRejectsARowItCannotRead() throws Exception {
        assertTrue(escolher(Activity.RESULT_CANCELED, null).getJSONObject("data").getBoolean("cancelado"));
        // Key 8 has no row, so the query comes back empty and the call is rejected.
        rejeitada(escolher(Activity.RESULT_OK, "8"), "CONTATO_ILEGIVEL");
    }

    /**
     * Only a VIEW intent for WHATSAPP restricted to this package is made to resolve, so each
     * install enables exactly one target.
     */
    private void instalar(String pacote) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = pacote;
        app.activityInfo.name = pacote + ".Conversa";
        Intent intencao = new Intent(Intent.ACTION_VIEW, Uri.parse(WHATSAPP)).setPackage(pacote);
        shadowOf(atividade.getPackageManager()).addResolveInfoForIntent(intencao, app);
    }

    private boolean abrirWhatsApp() throws Exception {
        return chamar("abrirWhatsApp", "{\"url\":\"" + WHATSAPP + "\"}").getJSONObject("data").getBoolean("aberto");
    }

    @Test
    public void abrirWhatsAppOpensWhatsAppElseBusinessElseAnswersNotOpened() throws Exception {
        // With activity checking on, starting an intent that resolves to nothing throws
        // ActivityNotFoundException, which the plugin answers as not opened.
        shadowOf(atividade.getApplication()).checkActivities(true);
        assertFalse(abrirWhatsApp());
        instalar("com.whatsapp.w4b");
        assertTrue(abrirWhatsApp());
        // With only the second package installed it is chosen; once both are installed, the first
        // package wins.
        assertEquals("com.whatsapp.w4b", shadowOf(atividade).getNextStartedActivity().getPackage());
        instalar("com.whatsapp");
        assertTrue(abrirWhatsApp());
        Intent aberta = shadowOf(atividade).getNextStartedActivity();
        assertEquals("com.whatsapp", aberta.getPackage());
        assertEquals(Uri.parse(WHATSAPP), aberta.getData());
        rejeitada(chamar("abrirWhatsApp", "{}"), "SEM_URL");
    }

    @Test
    public void copiarTextoPutsTheTextOnTheClipboardAndRejectsWithoutIt() throws Exception {
        assertTrue(chamar("copiarTexto", "{\"texto\":\"oi\"}").getBoolean("success"));
        ClipboardManager area = atividade.getSystemService(ClipboardManager.class);
        assertEquals("oi", area.getPrimaryClip().getItemAt(0).getText().toString());
        rejeitada(chamar("copiarTexto", "{}"), "SEM_TEXTO");
    }

    private boolean segura() {
        return (atividade.getWindow().getAttributes().flags & FLAG_SECURE) != 0;
    }

    @Test
    public void telaSeguraSetsFlagSecureAndFalseOrMissingClearsIt() throws Exception {
        // A missing ligar acts as false: after turning it on, an empty call still succeeds and
        // clears the flag.
        chamar("telaSegura", "{\"ligar\":true}");
        assertTrue(segura());
        chamar("telaSegura", "{\"ligar\":false}");
        assertFalse(segura());
        chamar("telaSegura", "{\"ligar\":true}");
        assertTrue(chamar("telaSegura", "{}").getBoolean("success"));
        assertFalse(segura());
    }

    @Test
    public void corDaJanelaPaintsTheWindowAndRejectsAMissingOrUnparsableColour() throws Exception {
        assertTrue(chamar("corDaJanela", "{\"cor\":\"#1A2B3C\"}").getBoolean("success"));
        // A #RRGGBB string becomes an opaque colour: #1A2B3C is 0xFF1A2B3C.
        assertEquals(0xFF1A2B3C, ((ColorDrawable) atividade.getWindow().getDecorView().getBackground()).getColor());
        rejeitada(chamar("corDaJanela", "{}"), "SEM_COR");
        // A colour that cannot be parsed is rejected with the same code as a missing one.
        rejeitada(chamar("corDaJanela", "{\"cor\":\"azul\"}"), "SEM_COR");
    }

    @Test
    public void abrirConfiguracoesAppOpensThisAppsDetailsScreen() throws Exception {
        assertTrue(chamar("abrirConfiguracoesApp", "{}").getBoolean("success"));
        Intent tela = shadowOf(atividade).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, tela.getAction());
        // The data is the package scheme followed by the app's own package name.
        assertEquals(Uri.parse("package:com.belbetro.app"), tela.getData());
    }

    @Test
    public void salvarSenhaResolvesAfterAskingAutofill() throws Exception {
        // Autofill is enabled on the shadow manager; the test only checks that the call resolves,
        // not what was saved.
        shadowOf(atividade.getSystemService(AutofillManager.class)).setEnabled(true);
        assertTrue(chamar("salvarSenha", "{}").getBoolean("success"));
    }

    /** Answers the framework's permission request as Android does. */
    private void responderPermissao(boolean sim) throws Exception {
        // The permission dialog shows up as an activity started for a result; granting the
        // permission first keeps later permission checks in step with the answer, whose name and
        // result arrays match by index.
        Intent pedido = iniciada();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, pedido.getAction());
        if (sim) shadowOf(atividade.getApplication()).grantPermissions(READ_CONTACTS);
        shadowOf(atividade).receiveResult(pedido, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {READ_CONTACTS})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] {sim ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void fotosDosContatosAsksForContactsThenAnswersTheThumbnailsThatExist() throws Exception {
        // Three numbers: one with a photo whose bytes are registered, one whose photo column is
        // null, and one with no row at all.
        Uri foto = Uri.parse("content://com.android.contacts/contacts/1/photo");
        contatos.linhas.put("+55 11 98888-0000", new Object[] {foto.toString()});
        contatos.linhas.put("+55 11 97777-0000", new Object[] {null});
        shadowOf(atividade.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        String id = Hospedeiro.enviar(atividade, "fotosDosContatos",
            "{\"telefones\":[\"+55 11 98888-0000\",\"+55 11 97777-0000\",\"+55 21 96666-0000\"]}");
        responderPermissao(true);
        JSONObject fotos = Hospedeiro.resposta(atividade, id).getJSONObject("data").getJSONObject("fotos");
        // Only the first number gets an entry, as a JPEG data URL holding the base64 of the three
        // registered bytes.
        assertEquals("data:image/jpeg;base64,AQID", fotos.getString("+55 11 98888-0000"));
        assertEquals(1, fotos.length());
    }

    @Test
    public void fotosDosContatosRejectsWhenRefusedAndAnswersNoFotosWithoutTelefones() throws Exception {
        // Even an empty list asks for the permission, and a refusal rejects the call with
        // SEM_PERMISSAO.
        String id = Hospedeiro.enviar(atividade, "fotosDosContatos", "{\"telefones\":[]}");
        responderPermissao(false);
        rejeitada(Hospedeiro.resposta(atividade, id), "SEM_PERMISSAO");
        // Once the permission is granted, chamar gets an answer without any dialog, and a call
        // without telefones answers an empty fotos map.
        shadowOf(atividade.getApplication()).grantPermissions(READ_CONTACTS);
        assertEquals(0, chamar("fotosDosContatos", "{}").getJSONObject("data").getJSONObject("fotos").length());
    }
}
