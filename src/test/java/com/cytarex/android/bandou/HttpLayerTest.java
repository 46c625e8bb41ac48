/*
 * Exercises HttpRequest and HttpApi end to end against StubServer. Each test hands a request an
 * Outcome listener, waits until it is answered, and checks which callback fired, with what code
 * and message, and what the server received. StubServer.requests() logs requests in arrival order,
 * so later checks index into it by the number of requests sent before.
 */
package com.cytarex.android.bandou;

import com.cytarex.android.bandou.http.*;
import com.cytarex.android.bandou.http.api.*;
import com.cytarex.android.bandou.http.result.*;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpEntity;
import org.apache.http.message.*;
import org.junit.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.*;
import java.util.*;

import stubs.server.*;

import static org.junit.Assert.*;

/** The HTTP layer against the server. */
public class HttpLayerTest extends AppTestBase {

    /** Records which callback a request ended in; subclass it with a concrete type argument. */
    abstract static class Outcome<T> extends HttpConnectListener<T> {
        /**
         * One request sets at most one of these; done turns true on either callback.
         */
        HttpResponse<T> succeeded, failed;
        boolean done;

        @Override
        public void onRequestSucceed(HttpResponse<T> data) {
            succeeded = data;
            done = true;
        }

        @Override
        public void onRequestFailure(HttpResponse<T> data) {
            failed = data;
            done = true;
        }

        Outcome<T> await() {
            waitFor("request answered", () -> done);
            return this;
        }
    }

    @Test
    public void formAndJsonBodiesReachTheServerAndStatusZeroSucceeds() {
        Outcome<UpdateCheckInfo> update = new Outcome<UpdateCheckInfo>() {};
        HttpApi.updateCheck(update);
        // A reply whose status is zero counts as success, so the parsed UpdateCheckInfo arrives in
        // succeeded.
        assertEquals("1.0.0", update.await().succeeded.getData().weexversion);
        StubServer.Request form = StubServer.requests().get(0);
        // The parameter-list request sends a form-encoded body.
        assertTrue(form.contentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("BDANDROID", form.form.get("systemcode"));

        Outcome<Object> json = new Outcome<Object>() {};
        // A String body is sent as JSON.
        new HttpRequest("https://app.example/appbduser/mem/selectMemBaseinfo/10001", "{\"from\":\"test\"}").executeHttpRequest(json);
        assertEquals("10001", ((Map) json.await().succeeded.getData()).get("accno"));
        // Index 1, because the update check above was request 0.
        StubServer.Request sent = StubServer.requests().get(1);
        assertTrue(sent.contentType.startsWith("application/json"));
        assertEquals("{\"from\":\"test\"}", new String(sent.body, StandardCharsets.UTF_8));
    }

    @Test
    public void anotherStatusAndTransportErrorsFailWithTheirCodes() throws Exception {
        Outcome<Object> user = new Outcome<Object>() {};
        HttpApi.getUserInfo("nobody", user);
        // Code and message are joined so one assertion covers both: a non-zero status fails with
        // the server's own code and text.
        assertEquals("1 用户不存在", user.await().failed.getRequestCode() + " " + user.failed.getRequestMsg());

        // An empty body keeps the HTTP status.
        Outcome<Object> missing = new Outcome<Object>() {};
        new HttpRequest("https://app.example/appbduser/nothing", new ArrayList<BasicNameValuePair>()).executeHttpRequest(missing);
        // With no body to parse, the HTTP status becomes the failure code and is also named in the
        // message.
        assertEquals("404 服务器错误，状态码：404", missing.await().failed.getRequestCode() + " " + missing.failed.getRequestMsg());
        // So does a reply with no body at all.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noContent.createContext("/", ex -> {
            // A length of -1 tells HttpServer to send no body at all.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        noContent.start();
        Outcome<Object> none = new Outcome<Object>() {};
        new HttpRequest("http://localhost:" + noContent.getAddress().getPort() + "/", new ArrayList<BasicNameValuePair>()).executeHttpRequest(none);
        assertEquals("204 服务器错误，状态码：204", none.await().failed.getRequestCode() + " " + none.failed.getRequestMsg());
        // stop(0) closes this extra server at once, without waiting for open exchanges.
        noContent.stop(0);

        // A body that does not fit the listener's type is a parse error and keeps the raw body.
        Outcome<Integer> wrongType = new Outcome<Integer>() {};
        // The raw cast passes an Integer listener where user info is expected, so parsing fails
        // with 10003 and getResponseJson still holds the raw body.
        HttpApi.getUserInfo("10001", (HttpConnectListener) wrongType);
        assertEquals(10003, wrongType.await().failed.getRequestCode());
        assertTrue(wrongType.failed.getResponseJson().contains("\"accno\""));

        // A request whose body can't be built never reaches the server.
        Outcome<Object> noBody = new Outcome<Object>() {};
        new HttpRequest("https://app.example/appbduser/updateCheck", new ArrayList<BasicNameValuePair>()) {
            @Override
            protected HttpEntity setEntityDataNormalParameter(List<BasicNameValuePair> parameters) {
                return null;
            }
        }.executeHttpRequest(noBody);
        assertEquals(10001, noBody.await().failed.getRequestCode());
        // Three requests reached StubServer: the unknown user, the 404 and the wrong-type call.
        // The 204 went to its own server, and the request with no body was never sent.
        assertEquals(3, StubServer.requests().size());

        // With the server stopped, the connection fails and the listener gets 10002.
        StubServer.stop();
        Outcome<Object> down = new Outcome<Object>() {};
        HttpApi.getUserInfo("10001", down);
        assertEquals("10002 请求服务器失败", down.await().failed.getRequestCode() + " " + down.failed.getRequestMsg());
    }

    @Test
    public void emptyFileListEndsWithoutAnswerAndAnInterceptorGetsNeitherCallback() {
        Outcome<Object> none = new Outcome<Object>() {};
        HttpApi.uploadFile(new ArrayList<File>(), none);
        // Checked at once without waiting, so the empty list finishes synchronously, through a
        // callback that carries no response.
        assertTrue(none.done && none.failed == null && none.succeeded == null);

        boolean[] intercepted = {false};
        Outcome<Object> outcome = new Outcome<Object>() {
            @Override
            public boolean onRequestIntercept(HttpResponse<Object> data) {
                // Returning true from the interceptor stops the request before either callback,
                // which is why done stays false.
                return intercepted[0] = true;
            }
        };
        HttpApi.getUserInfo("10001", outcome);
        waitFor("intercepted", () -> intercepted[0]);
        assertFalse(outcome.done);
    }
}
