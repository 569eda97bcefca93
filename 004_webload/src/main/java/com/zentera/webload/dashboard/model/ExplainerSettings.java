/*
 * Holds the settings for asking a chat-completion API to explain measurement data: credentials and
 * endpoint, model parameters, prompt text around the data, flags, and a list that pairs
 * measurement names with descriptive text. fromFile builds an instance with Jackson. Properties
 * missing from the file keep the defaults set by the field initializers, and a file that supplies
 * measurementMeanings replaces the whole default list. If the file names an output path, the
 * merged result, defaults included, is written back out as pretty-printed JSON. getMeaningMatch
 * searches that list for the entry that fits a given measurement.
 */
package com.zentera.webload.dashboard.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.zentera.webload.reporter.model.statistics.MeasurementElement;
import com.zentera.webload.reporter.model.statistics.MeasurementMatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExplainerSettings {

    /**
     * Credential sent to the API; it stays null unless set by the file, a setter or the
     * four-argument constructor.
     */
    private String openAiToken;
    /** Base URL of the chat-completion API; null for the public one. */
    private String openAiBaseUrl;
    private String model = "gpt-4";
    /**
     * Defaults to 256 and 0.0. Temperature 0.0 asks the API for its least varied output.
     */
    private int maxTokens = 256;
    private double temperature = 0.0;
    private boolean showExplanation = true;
    private boolean loadSizeRequired = true;

    private boolean includeTime = true;
    private boolean explainRunningSession = false;
    /**
     * Defaults to 30 seconds.
     */
    private int timeoutSeconds = 30;

    /**
     * The initializer runs for each new instance, so instances never share one list, and changes
     * to one list stay in that instance.
     */
    private List<MeasurementMatch> measurementMeanings = createDefaultMeaningList();

    private static List<MeasurementMatch> createDefaultMeaningList() {
        // Each row holds a measurement name and its descriptive text. Names containing parentheses
        // have them escaped with a backslash, as in the throughput row.
        String[][] defaultMeaningArray = {
                {"Page Time", "Page Time is the average time in seconds it takes the get a page and it's resources. Page time should stay fairly consistent, even as the Load-Size increases"},
                {"Throughput \\(Bytes Per Second\\)", "Throughput is the total amount of bytes received from the server every second. Throughput is expected to increase linearly as the load-size increases"},
                {"Attempted Connections", "Attempted Connections - number of new connections made. Usually increases when the load-size increases. Can go down or stay stable as load-size is stable"},
                {"Connect Time", "Connect Time is the time in seconds it takes to establish connection to the server, should normally stay low and not increase with increased load-size"},
                {"Hit Time", "Hit Time is the average time in seconds it takes the perform a request. Hit time should not increase as the Load-Size increases"},
                {"Hits", "Hits is the total number of requests performed, normally should increase linearly with load-size"},
                {"Hits Per Second", "Hits Per Second - average number of requests performed per second. A decrease in hits per second as the load-size does not decrease may mean performance degradation"},
                {"Pages", "Pages - the total number of pages (top level requests) performed, normally should increase linearly with load-size"},
                {"Pages Per Second", "Pages Per Second - average number of top-level-requests performed per second. A decrease in pages per second as the load-size does not decrease may mean performance degradation"},
                {"Receive Time", "Receive Time is the average time in seconds it takes to download a resource (time-to-last-byte). Receive time should not increase as the Load-Size increases"},
                {"Response Time", "Response Time is the average time in seconds it takes from end of request to end of the response.Response Time should not increase as the Load-Size increases"},
                {"Responses", "Responses - number of responses sent (successful hits)"},
                {"Round Time", "Round Time - the time in seconds it takes one Virtual Client to finish one complete iteration of the script"},
                {"Send Time", "Send Time - in seconds to send the HTTP request. Should normally stay low"},
                {"Time To First Byte", "Time To First Byte (TTFB) is the average time in seconds it takes from end of request to start of the response. TTFB should not increase as the Load-Size increases"},
        };
        List<MeasurementMatch> meanings = new ArrayList<>();

        for (String[] meaningArr : defaultMeaningArray) {
            // Each pair maps the name in column 0 to the descriptive text in column 1, stored
            // through withMatchName.
            meanings.add(new MeasurementMatch().withMeasurementName(meaningArr[0]).withMatchName(meaningArr[1]));
        }
        return meanings;
    }

    private String prePrompt = "you are a data analyst.  ";
    private String postPrompt = "Don't explain the data, just performance insights. Briefly answer in short concise manner in no more than 3 sentences:";

    /**
     * Output path for fromFile; when it is null nothing is written.
     */
    private String outputFullSettings;

    public ExplainerSettings() {
    }

    /**
     * Sets only the token and the model parameters; the prompts, flags, timeout and meaning list
     * keep their field defaults.
     */
    public ExplainerSettings(String openAiToken, String model, int maxTokens, double temperature) {
        this.openAiToken = openAiToken;
        this.model = model;
        this.maxTokens = maxTokens;
        this.temperature = temperature;
    }

    public static ExplainerSettings fromFile(File file) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        // Jackson builds the object with the no-argument constructor and fills it through the
        // setters. A plain ObjectMapper rejects properties it does not know, so a misspelled key
        // makes reading fail.
        ExplainerSettings settings = mapper.readValue(file, ExplainerSettings.class);
        if (settings.getOutputFullSettings() != null) {
            // write full config file if name provided
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            ObjectWriter writer = mapper.writer(new DefaultPrettyPrinter());
            writer.writeValue(new File(settings.getOutputFullSettings()), settings);
        }
        return settings;
    }

    public String getPrePrompt() {
        return prePrompt;
    }

    public void setPrePrompt(String prePrompt) {
        this.prePrompt = prePrompt;
    }

    public String getPostPrompt() {
        return postPrompt;
    }

    public void setPostPrompt(String postPrompt) {
        this.postPrompt = postPrompt;
    }

    public String getOpenAiToken() {
        return openAiToken;
    }

    public void setOpenAiToken(String openAiToken) {
        this.openAiToken = openAiToken;
    }

    public String getOpenAiBaseUrl() {
        return openAiBaseUrl;
    }

    public void setOpenAiBaseUrl(String openAiBaseUrl) {
        this.openAiBaseUrl = openAiBaseUrl;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public boolean isLoadSizeRequired() {
        return loadSizeRequired;
    }

    public void setLoadSizeRequired(boolean loadSizeRequired) {
        this.loadSizeRequired = loadSizeRequired;
    }

    public boolean isExplainRunningSession() {
        return explainRunningSession;
    }

    public void setExplainRunningSession(boolean explainRunningSession) {
        this.explainRunningSession = explainRunningSession;
    }

    public List<MeasurementMatch> getMeasurementMeanings() {
        return measurementMeanings;
    }

    public void setMeasurementMeanings(List<MeasurementMatch> measurementMeanings) {
        this.measurementMeanings = measurementMeanings;
    }

    public boolean isShowExplanation() {
        return showExplanation;
    }

    public void setShowExplanation(boolean showExplanation) {
        this.showExplanation = showExplanation;
    }

    public String getOutputFullSettings() {
        return outputFullSettings;
    }

    public void setOutputFullSettings(String outputFullSettings) {
        this.outputFullSettings = outputFullSettings;
    }

    /**
     * Walks the list in order and returns the first entry the element matches, so earlier entries
     * win when several match. Returns null when nothing matches or the list is empty.
     */
    public MeasurementMatch getMeaningMatch(MeasurementElement element) {
        for (MeasurementMatch match : measurementMeanings) {
            if (element.matches(match)) {
                return match;
            }
        }
        return null;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public boolean isIncludeTime() {
        return includeTime;
    }

    public void setIncludeTime(boolean includeTime) {
        this.includeTime = includeTime;
    }
}
