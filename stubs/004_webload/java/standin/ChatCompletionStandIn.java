// Stand-in for the chat-completion API that the explainer calls (POST /v1/chat/completions), so that
// no run leaves this machine. Its answer is built from the data table in the request it receives.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Answers each chat completion with the size and the range of every column of the comma separated
 * table found in the last message. Start: ChatCompletionStandIn [port] (default 8097, loopback).
 */
public final class ChatCompletionStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;

    public ChatCompletionStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/chat/completions", this::complete);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void complete(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any bearer token with at least one character after "Bearer " is accepted, whereas the
        // real API answers a key it does not recognise with 401.
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            reply(exchange, 401, "{\"error\":{\"message\":\"No API key\",\"type\":\"invalid_request_error\"}}");
            return;
        }
        JsonNode request = JSON.readTree(exchange.getRequestBody());
        JsonNode messages = request.path("messages");
        // No model is called. The answer is built by describe from the last message alone, whereas
        // the real API generates text from the whole conversation.
        String content = messages.path(messages.size() - 1).path("content").asText("");
        String answer = describe(content);
        ObjectNode response = JSON.createObjectNode();
        response.put("id", "chatcmpl-" + System.nanoTime());
        response.put("object", "chat.completion");
        response.put("created", System.currentTimeMillis() / 1000);
        // The model name is echoed back without a check, whereas the real API answers an unknown
        // model with an error.
        response.put("model", request.path("model").asText());
        ObjectNode choice = response.putArray("choices").addObject();
        choice.put("index", 0);
        choice.putObject("message").put("role", "assistant").put("content", answer);
        choice.put("finish_reason", "stop");
        // Token counts here are whitespace-separated words, not the tokenizer counts the real API
        // reports.
        int promptTokens = content.split("\\s+").length;
        int answerTokens = answer.split("\\s+").length;
        response.putObject("usage").put("prompt_tokens", promptTokens).put("completion_tokens", answerTokens)
                .put("total_tokens", promptTokens + answerTokens);
        reply(exchange, 200, JSON.writeValueAsString(response));
    }

    /** Describes the table at the start of the message: a header line, then rows of values. */
    static String describe(String content) {
        String[] lines = content.split("\\R");
        String[] header = lines[0].split(",");
        double[] min = new double[header.length];
        double[] max = new double[header.length];
        double[] sum = new double[header.length];
        int[] count = new int[header.length];
        int rows = 0;
        // the rows: as many cells as the header, each a number or a time of day
        for (int i = 1; i < lines.length && lines[i].split(",").length == header.length
                && lines[i].matches("[-0-9.:]+(,[-0-9.:]+)*"); i++) {
            rows++;
            String[] cells = lines[i].split(",");
            for (int c = 0; c < cells.length && c < header.length; c++) {
                try {
                    double value = Double.parseDouble(cells[c].trim());
                    min[c] = count[c] == 0 ? value : Math.min(min[c], value);
                    max[c] = count[c] == 0 ? value : Math.max(max[c], value);
                    sum[c] += value;
                    count[c]++;
                } catch (NumberFormatException e) {
                    // not a number, e.g. a time of day
                }
            }
        }
        StringBuilder answer = new StringBuilder("The data has " + rows + " rows.");
        for (int c = 0; c < header.length; c++) {
            if (count[c] > 0) {
                answer.append(String.format(Locale.ROOT, " %s ranges from %.2f to %.2f, average %.2f.", header[c].trim(),
                        min[c], max[c], sum[c] / count[c]));
            }
        }
        return answer.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new ChatCompletionStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8097);
    }
}
