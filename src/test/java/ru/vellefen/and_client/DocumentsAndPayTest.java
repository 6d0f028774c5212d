/*
 * Tests the documents list and the payment web page opened from the main screen. startWithAccount
 * stores one account before MainActivity starts, so the app comes up with it instead of opening
 * settings, and settle() lets the startup downloads finish. download() hands a reply straight to
 * docInfo's private parser through reflection, bypassing the network. The pay tests fire the
 * WebView client callbacks by hand through the Robolectric shadow.
 */
package ru.vellefen.and_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DocumentsAndPayTest extends AppTestBase {

    private static MainActivity startWithAccount(String login, String password) throws Exception {
        MainActivityTest.storeAccounts(login, password, "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Hands docInfo a downloaded list, as its background download does. */
    private static void download(String reply) throws Exception {
        // parsAllDoc is private, so it is made accessible and invoked on the shared docInfo
        // instance with the raw reply text.
        Method parse = docInfo.class.getDeclaredMethod("parsAllDoc", String.class);
        parse.setAccessible(true);
        parse.invoke(docInfo.getInstance(), reply);
    }

    @Test
    public void documentsAreListedAndOpenInAViewer() throws Exception {
        MainActivity main = startWithAccount("ivanov", "12345");
        click(main, R.string.docs);
        docActivity docs = next(main, docActivity.class).get();
        ListView list = docs.listV;
        // The startup download from the billing replacement gives three documents. Tapping one
        // starts an ACTION_VIEW intent whose data is req_url_doc followed by that document's path.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Тарифы на 2026 год", text(row(list, 1), R.id.doc_text));

        list.performItemClick(null, 1, 1);
        Intent viewer = shadowOf(docs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(appSettings.req_url_doc + "tarify_2026.pdf", viewer.getDataString());

        // The list already on screen keeps the rows it was built from. After a new one-line reply
        // is parsed, row 2 still shows the earlier third document and still opens its file.
        download("Тарифы|tarify.pdf");
        assertEquals("Порядок передачи показаний счетчиков", text(row(list, 2), R.id.doc_text));
        list.performItemClick(null, 2, 2);
        assertEquals(appSettings.req_url_doc + "pokazaniya.pdf", shadowOf(docs).getNextStartedActivity().getDataString());
    }

    @Test
    public void documentLinesWithoutPathAreSkippedAndStoredOnesReadBack() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        docInfo docs = docInfo.getInstance();
        // Lines are split on CRLF, and text and path on '|'. The middle line has no path and is
        // dropped, so three lines give two items. The quotes and comma in the first text must
        // survive the getJson round trip.
        download("Договор \"управления\", ред. 2|dogovor.pdf\r\nОбъявление без файла\r\nТарифы|tarify.pdf");
        assertEquals(2, docs.docItems.size());
        assertEquals("tarify.pdf", docs.docItems.get(1).path);

        docInfoItem back = new docInfoItem(docs.docItems.get(0).getJson());
        assertEquals("Договор \"управления\", ред. 2", back.text);
        assertEquals("dogovor.pdf", back.path);
    }

    @Test
    public void payPageLoadsWithTheAccountAndClosesOnAnError() throws Exception {
        // The password has a space and an ampersand, so the URL must carry it form-encoded: "12
        // 3&4" becomes "12+3%264".
        MainActivity main = startWithAccount("ivanov", "12 3&4");
        click(main, R.string.kv_pay);
        kv_payActivity pay = next(main, kv_payActivity.class).get();
        WebView web = pay.webView;
        assertEquals(appSettings.req_url_kv_pay + "&oc_login=ivanov&oc_pass=12+3%264", shadowOf(web).getLastLoadedUrl());
        // The progress dialog shows until onPageFinished is called for the loaded URL.
        assertTrue(pay.pd.isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(false, pay.pd.isShowing());

        // With page history, back calls goBack once and leaves the activity open.
        shadowOf(web).setCanGoBack(true);
        pay.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(false, pay.isFinishing());

        // A connection error while loading shows the server-error toast and closes the page.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", appSettings.req_url_kv_pay);
        assertEquals("Ошибка соединения с сервером", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payNeedsAnAccount() throws Exception {
        // An account with an empty password counts as not set up, so the pay button only shows a
        // toast and starts nothing.
        MainActivity main = startWithAccount("ivanov", "");
        click(main, R.string.kv_pay);
        assertEquals("Не настроен аккаунт", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
