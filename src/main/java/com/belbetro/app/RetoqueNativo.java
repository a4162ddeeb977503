/*
 * Exposes native Android features to the page's JavaScript as Capacitor plugin methods. Each
 * method reads its arguments from the PluginCall, does the Android work and answers by resolving
 * or rejecting that same call. The contact picker and the contact-photo lookup run in two steps:
 * the call is saved and handed back to a callback method named by a string. Window changes run on
 * the UI thread, and photo reading runs on a separate thread, so the call is answered later from
 * that thread.
 */
package com.belbetro.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Recursos nativos que o JavaScript não consegue alcançar sozinho.
 *
 * Todos os métodos são chamados a partir do JavaScript da página e cada um
 * resolve ou rejeita sua PluginCall.
 */
@CapacitorPlugin(
    name = "RetoqueNativo",
    permissions = {
        @Permission(
            alias = "contatos",
            strings = { Manifest.permission.READ_CONTACTS }
        )
    }
)
public class RetoqueNativo extends Plugin {

    // ------------------------------------------------------------------
    // Seletor de contatos
    // ------------------------------------------------------------------

    /** Abre o seletor de contatos do Android para escolher um telefone. */
    @PluginMethod
    public void escolherContato(PluginCall call) {
        // Picking from the Phone content URI returns a single phone-number row, which is why
        // DISPLAY_NAME and NUMBER can be read from it afterwards.
        Intent intencao = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            // The string must match the name of the @ActivityCallback method. Capacitor keeps the
            // call and passes it back there with the result.
            startActivityForResult(call, intencao, "contatoEscolhido");
        } catch (ActivityNotFoundException erro) {
            call.reject("Este celular não tem seletor de contatos.", "SEM_SELETOR", erro);
        }
    }

    @ActivityCallback
    private void contatoEscolhido(PluginCall call, ActivityResult resultado) {
        // With no call to answer, the result is dropped.
        if (call == null) return;
        JSObject ret = new JSObject();
        // Cancelling, or getting back no data, resolves with cancelado true instead of rejecting.
        // This lets the JavaScript tell a cancel apart from a read error.
        if (resultado.getResultCode() != Activity.RESULT_OK
            || resultado.getData() == null
            || resultado.getData().getData() == null) {
            ret.put("cancelado", true);
            call.resolve(ret);
            return;
        }
        Uri dados = resultado.getData().getData();
        String[] colunas = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Try-with-resources closes the cursor on every path, and a null cursor is handled inside.
        try (Cursor cursor = getContext().getContentResolver()
                .query(dados, colunas, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                call.reject("Não consegui ler o contato escolhido.", "CONTATO_ILEGIVEL");
                return;
            }
            ret.put("cancelado", false);
            // The indexes follow the order in colunas: 0 is the name and 1 is the number.
            ret.put("nome", cursor.getString(0));
            ret.put("telefone", cursor.getString(1));
            call.resolve(ret);
        } catch (Exception erro) {
            call.reject("Não consegui ler o contato escolhido.", "CONTATO_ILEGIVEL", erro);
        }
    }

    // ------------------------------------------------------------------
    // WhatsApp — abrir direto no aparelho, sem passar pelo navegador
    // ------------------------------------------------------------------

    /** Abre a URL no WhatsApp ou no WhatsApp Business, o que estiver instalado. */
    @PluginMethod
    public void abrirWhatsApp(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("URL ausente", "SEM_URL");
            return;
        }
        JSObject ret = new JSObject();
        // The order matters. The second package is tried only when nothing in the first can handle
        // the URL.
        String[] pacotes = { "com.whatsapp", "com.whatsapp.w4b" };
        for (String pacote : pacotes) {
            try {
                Intent intencao = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intencao.setPackage(pacote);
                // The app is opened in its own task, so it shows up separately from this app.
                intencao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intencao);
                ret.put("aberto", true);
                call.resolve(ret);
                return;
            } catch (ActivityNotFoundException ignorado) {
                // Tenta o próximo pacote (WhatsApp Business).
            }
        }
        // When neither package is installed, the call still resolves, with aberto false, so the
        // JavaScript can choose another way to open the link.
        ret.put("aberto", false);
        call.resolve(ret);
    }

    // ------------------------------------------------------------------
    // Área de transferência e janela
    // ------------------------------------------------------------------

    /** Copia o texto para a área de transferência. */
    @PluginMethod
    public void copiarTexto(PluginCall call) {
        String texto = call.getString("texto");
        if (texto == null) {
            call.reject("Texto ausente", "SEM_TEXTO");
            return;
        }
        try {
            ClipboardManager cb = (ClipboardManager) getContext()
                    .getSystemService(Activity.CLIPBOARD_SERVICE);
            // The first argument is only the clip's label; the copied content is texto.
            cb.setPrimaryClip(ClipData.newPlainText("Atelie", texto));
            call.resolve();
        } catch (Exception erro) {
            call.reject("Não consegui copiar.", "SEM_COPIA", erro);
        }
    }

    /** Liga/desliga a flag FLAG_SECURE (bloqueia captura e Recentes). */
    @PluginMethod
    public void telaSegura(PluginCall call) {
        // A missing "ligar" defaults to false, so a call without it clears FLAG_SECURE.
        // Boolean.TRUE.equals also turns a null into false.
        boolean ligar = Boolean.TRUE.equals(call.getBoolean("ligar", false));
        // Window flags are changed on the UI thread, and the call is resolved only after the
        // change.
        getActivity().runOnUiThread(() -> {
            if (ligar) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            call.resolve();
        });
    }

    /** Pinta o fundo da janela com a cor pedida. */
    @PluginMethod
    public void corDaJanela(PluginCall call) {
        String cor = call.getString("cor");
        if (cor == null) {
            call.reject("Cor ausente", "SEM_COR");
            return;
        }
        try {
            // Parsing happens before posting to the UI thread, so bad input is rejected right
            // away. For example, "#1A1A1A" parses, while "azul" throws and ends in SEM_COR.
            int c = Color.parseColor(cor);
            getActivity().runOnUiThread(() -> {
                getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(c));
                call.resolve();
            });
        } catch (Exception erro) {
            call.reject("Não consegui mudar a cor da janela.", "SEM_COR", erro);
        }
    }

    // ------------------------------------------------------------------
    // Configurações e senhas
    // ------------------------------------------------------------------

    /** Abre a tela do Android com as configurações deste app. */
    @PluginMethod
    public void abrirConfiguracoesApp(PluginCall call) {
        try {
            // The "package:" URI selects this app's own details screen.
            Intent intencao = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
            intencao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intencao);
            call.resolve();
        } catch (Exception erro) {
            call.reject("Não consegui abrir as configurações.", "SEM_CONFIG", erro);
        }
    }

    /** Pede ao preenchimento automático do Android que ofereça salvar a senha. */
    @PluginMethod
    public void salvarSenha(PluginCall call) {
        // Below API 26 the AutofillManager service is missing, so the call resolves without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve();
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                AutofillManager am = getActivity().getSystemService(AutofillManager.class);
                // Dispara o aviso “Deseja salvar a senha?” do próprio Android.
                if (am != null && am.isEnabled()) am.commit();
                call.resolve();
            } catch (Exception erro) {
                call.reject("Não consegui oferecer salvar a senha.", "SEM_AUTOFILL", erro);
            }
        });
    }

    // ------------------------------------------------------------------
    // Fotos dos contatos já salvos no celular
    // ------------------------------------------------------------------

    /** Devolve a foto de cada telefone que estiver no catálogo de endereços. */
    @PluginMethod
    public void fotosDosContatos(PluginCall call) {
        // Permission is requested only when it has not been granted. Capacitor then calls
        // permissaoContatos, named here, with the same call.
        if (getPermissionState("contatos") != PermissionState.GRANTED) {
            requestPermissionForAlias("contatos", call, "permissaoContatos");
            return;
        }
        lerFotos(call);
    }

    @PermissionCallback
    private void permissaoContatos(PluginCall call) {
        // The state is checked again because the user may have refused.
        if (getPermissionState("contatos") == PermissionState.GRANTED) {
            lerFotos(call);
        } else {
            call.reject("Sem permissão para ler os contatos.", "SEM_PERMISSAO");
        }
    }

    private void lerFotos(PluginCall call) {
        JSArray telefones = call.getArray("telefones");
        JSObject fotos = new JSObject();
        // A missing "telefones" array resolves with an empty fotos object and never rejects.
        if (telefones == null) {
            JSObject r = new JSObject();
            r.put("fotos", fotos);
            call.resolve(r);
            return;
        }

        // A leitura roda fora da thread principal; telefones sem foto legível são pulados.
        new Thread(() -> {
            try {
                // Each number is looked up through the PhoneLookup filter. Uri.encode keeps
                // characters such as "+" and spaces inside a single path segment.
                for (int i = 0; i < telefones.length(); i++) {
                    String tel = telefones.getString(i);
                    if (tel == null || tel.isEmpty()) continue;

                    // Procura a foto em miniatura do contato com esse número.
                    Uri busca = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(tel)
                    );
                    String foto = null;
                    try (Cursor c = getContext().getContentResolver().query(
                            busca,
                            new String[] { ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI },
                            null, null, null)) {
                        if (c != null && c.moveToFirst()) {
                            foto = c.getString(0);
                        }
                    } catch (Exception ignorado) {
                        // Consulta falhou: segue para o próximo número.
                    }
                    // A number with no contact, or a contact without a thumbnail, is left out of
                    // the result.
                    if (foto == null) continue;

                    // The thumbnail is read whole in 8 KB chunks. For example, a 20000-byte image
                    // takes three reads: 8192, then 8192, then 3616 bytes.
                    try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(foto))) {
                        if (in == null) continue;
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] pedaco = new byte[8192];
                        int lido;
                        while ((lido = in.read(pedaco)) > 0) buf.write(pedaco, 0, lido);
                        String base64 = Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP);
                        // The key is the number exactly as the JavaScript sent it. A repeated
                        // number writes to the same key, so it appears only once in the result.
                        fotos.put(tel, "data:image/jpeg;base64," + base64);
                    } catch (Exception ignorado) {
                        // Foto ilegível: segue sem ela.
                    }
                }
                // The call is resolved once, after every number has been tried. Only an error
                // outside the per-number catches rejects the whole call.
                JSObject r = new JSObject();
                r.put("fotos", fotos);
                call.resolve(r);
            } catch (Exception erro) {
                call.reject("Não consegui ler as fotos dos contatos.", "SEM_FOTOS", erro);
            }
        }).start();
    }
}
