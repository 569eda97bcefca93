/*
 * Answers a request to explain selected statistics of one or more sessions as text, optionally
 * with an answer from a chat-completion model. Settings are read from explainer_settings.json in
 * the data root, with defaults when the file is absent. Each target of each session is resolved to
 * series in a RenderDataSource, and the configured meaning text for every matched measurement is
 * collected. Several settings-driven checks can return early with only those texts; otherwise the
 * series are filled from the database, written out as text, wrapped in the configured prompts and
 * sent to the model through openAiService. Every answer is a map with a single 'data' key.
 */
package com.zentera.webload.dashboard.service;

import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.dashboard.model.ExplainerSettings;
import com.zentera.webload.dashboard.model.RenderDataSeries;
import com.zentera.webload.dashboard.model.RenderDataSource;
import com.zentera.webload.reporter.database.Database;
import com.zentera.webload.reporter.model.interfaces.IStatistic;
import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.model.statistics.Measurement;
import com.zentera.webload.reporter.model.statistics.MeasurementElement;
import com.zentera.webload.reporter.model.statistics.MeasurementMatch;
import com.zentera.webload.reporter.model.statistics.StatisitcGroup;
import com.zentera.webload.reporter.model.statistics.StatisticDefinition;
import com.zentera.webload.reporter.model.statistics.StatisticsType;
import com.zentera.webload.reporter.services.ConfigService;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;
import com.zentera.webload.reporter.services.MeasurementImporter;
import com.theokanning.openai.OpenAiHttpException;
import com.theokanning.openai.client.OpenAiApi;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionResult;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.completion.chat.ChatMessageRole;
import com.theokanning.openai.service.OpenAiService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import okhttp3.OkHttpClient;
import retrofit2.HttpException;
import retrofit2.Retrofit;

@Path("/explainer")
@RolesAllowed({"USER","ADMIN"})
public class ExplainerService {
    private static final Logger log = LoggerFactory.getLogger(ExplainerService.class);

    // Source of the Database and of each session's statistic definitions;
    // setDatabaseServiceProvider can replace it.
    @Inject private DatabaseServiceProvider databaseServiceProvider;
    // Passed to fillRenderDataSource when the series values are loaded.
    @Inject private MeasurementImporter measurementImporter;
    // Gives the data root where the settings file is looked up.
    @Inject private ConfigService configService;

    // Takes the same inputs from the query string and just delegates, so every rule of the POST
    // method applies. Here 'relative' defaults to true, while a missing POST form field gives
    // false.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get statistics data. Used for testing, the actual request is a POST",tags = "data", hidden = true)
    public Response explainDataGet(
            @QueryParam("target") List<String> targets,
            @QueryParam("sessionid") List<Integer> SessionList,
            @DefaultValue("true") @QueryParam("relative") boolean relative,
            @QueryParam("from") String from, @QueryParam("until") String until,
            @DefaultValue("1000") @QueryParam("maxDataPoints") long maxDataPoints,
            @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId ) throws SQLException {
        return explainData(targets, SessionList, relative, from, until, maxDataPoints, orgId);
    }

    @POST
    @ApiOperation(value = "Explain statistics data",
            notes = "json with 'data' field with explanation on given data.",
            tags = "data")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response explainData(
            @ApiParam(value = "The metrics data to retrieve. This is the 'id' from the GET /metrics/find request, for example 'Total.Performance Measurements.Load Size'", required = true, example = "Total.Performance Measurements.Load Size")
            @FormParam("target") List<String> targets,
            @ApiParam(value = "Session-id to retrieve. Can be more than one", required = true)
            @FormParam("sessionid") List<Integer> SessionList,
            @ApiParam(value = "Use relative time, otherwise it's absolute time")
            @FormParam("relative") boolean relative,
            @ApiParam(value = "Filter from time. Can be 'now', '-5min' or a number of seconds - relative or absolute")
            @FormParam("from") String from,
            @ApiParam(value = "Filter until time. Can be 'now', '-5min' or a number of seconds - relative or absolute")
            @FormParam("until") String until,
            @ApiParam(value = "Limit the number of data point to retrieve")
            @FormParam("maxDataPoints") @DefaultValue("1000") long maxDataPoints,
            @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId ) {
        ExplainerSettings explainerSettings;
        try {
            // Read on every request, so edits to the file apply to the next call.
            File f = new File(configService.getDataRoot(), "explainer_settings.json");
            if (f.exists()) {
                explainerSettings = ExplainerSettings.fromFile(f);
            } else {
                explainerSettings = new ExplainerSettings();
            }
        } catch (IOException e) {
            log.warn("Cannot read explainer_settings.json",e);
            throw new DashboardException("Cannot read explainer_settings.json " + e, e);
        }
        RenderDataSource dataSource = new RenderDataSource();
        if (SessionList == null || SessionList.isEmpty()) {
            throw new DashboardException("Session not provided");
        }

        // With several sessions each series also carries its session, so same-named series can be
        // told apart.
        boolean includeSession = SessionList.size() > 1;
        boolean sessionStillRunning = false;
        // The session is fetched again for every target, so S sessions and T targets cost S×T
        // lookups. If any session is running, the flag is set for the whole request.
        for (Integer sessionid : SessionList) {
            for (String target : targets) {
                log.debug("Getting data for session {}", sessionid);
                SessionData session;
                try {
                    session = databaseServiceProvider.getDatabase().getSessionById(sessionid, orgId);
                } catch (SQLException e) {
                    log.error("SQL Error while getting session " + sessionid, e);
                    throw new DashboardException("SQL Error while getting session " + sessionid, e);
                }
                if (session == null) {
                    throw new DashboardException("Cannot find session with id:" + sessionid);
                }
                if(session.isRunning()) {
                    sessionStillRunning = true;
                }
                StatisticDefinition def;
                // Trailing '.undefined' and then '.select metric' are cut off before querying, for
                // example 'Total.Performance Measurements.undefined' becomes 'Total.Performance
                // Measurements'.
                if (target.endsWith(".undefined")) {
                    target = target.substring(0,target.length()-".undefined".length());
                }
                if (target.endsWith(".select metric")) {
                    target = target.substring(0,target.length()-".select metric".length());
                }
                try {
                    def = databaseServiceProvider.getStatisticsForSession(session);
                } catch (SQLException e) {
                    log.error("SQL Error while getting statistics for session " + sessionid, e);
                    throw new DashboardException("SQL Error while getting statistics for session " + sessionid, e);
                }
                log.debug("Getting data for target {}", target);
                List<IStatistic> statistics = new ArrayList<IStatistic>();
                // A query may match measurements, statistic groups or statistics types, and each
                // kind is mapped to a MeasurementElement below.
                statistics.addAll(def.findMStatisticsByQuery(target));
                for (IStatistic statistic : statistics) {
                    if(statistic instanceof Measurement) {
                        Measurement measurement = (Measurement) statistic;
                        MeasurementElement measurementElement = new MeasurementElement(measurement,measurement.getDefaultStatType(),"","",false);
                        dataSource.addSeries(measurementElement, session, relative, includeSession);
                    } else if (statistic instanceof StatisitcGroup) {
                        StatisitcGroup statisitcGroup = (StatisitcGroup) statistic;
                        Measurement measurement = (Measurement) statisitcGroup.getParent();
                        MeasurementElement measurementElement = new MeasurementElement(measurement,measurement.getDefaultStatType(),"","",false);
                        dataSource.addSeries(measurementElement, session, relative, includeSession);
                    } else if (statistic instanceof StatisticsType) {
                        StatisticsType statisticsType = (StatisticsType) statistic;
                        statisticsType.getStatisticsEnum();
                        Measurement measurement = (Measurement) statisticsType.getParent().getParent();
                        MeasurementElement measurementElement = new MeasurementElement(measurement,statisticsType,"","",false);
                        dataSource.addSeries(measurementElement, session, relative, includeSession);
                    }
                }
            }
        }
        // Parsed here but used only when the data is filled, after all early returns.
        long fromTime = Database.timeFilterFromString(from);
        long untilTime = Database.timeFilterFromString(until);

        // No series matched: a fixed message is returned instead of an error.
        if (dataSource.getSeriesList().isEmpty()) {
            log.debug("No statistics matched to explain");
            return Response.ok(Collections.singletonMap("data","No measurement selected to explain")).build();
        }

        // One pass over the series records whether any is the 'Load Size' measurement and collects
        // each series' meaning match. The HashSet lists equal matches once, and its order is not
        // fixed.
        MeasurementMatch loadSizeMatch = new MeasurementMatch().withMeasurementName("Load Size");
        boolean loadSizeFound = false;
        Set<MeasurementMatch> meaningSet = new HashSet<MeasurementMatch>();
        for(RenderDataSeries dataSeries: dataSource.getSeriesList()) {
            MeasurementElement element = dataSeries.getMeasurementElement();
            if (element.matches(loadSizeMatch)) {
                loadSizeFound = true;
            }
            MeasurementMatch meaningMatch = explainerSettings.getMeaningMatch(element);
            if (meaningMatch != null) {
                meaningSet.add(meaningMatch);
            }
        }
        StringBuilder meaning = new StringBuilder();
        // Each meaning's match name ends with ".\n", one per line.
        for(MeasurementMatch measurementMatchMeaning : meaningSet) {
            meaning.append(measurementMatchMeaning.getMatchName() + ".\n");
        }

        // Without a token the model is never called. The collected meanings are returned with a
        // note, or a fixed message when none matched.
        if (explainerSettings.getOpenAiToken() == null) {
            if (meaning.length() == 0) {
                return Response.ok(Collections.singletonMap("data","No explanation found")).build();
            } else {
                // Add information that we could not get explanation info
                return Response.ok(Collections.singletonMap("data",escape(meaning.toString() + "\n(ChatGPT integration not configured)"))).build();
            }
        }
        // Returns the meanings with a note when settings require a Load Size series and none was
        // matched.
        if (!loadSizeFound && explainerSettings.isLoadSizeRequired()) {
            return Response.ok(Collections.singletonMap("data",meaning.toString() + "(Load size is required but not provided)")).build();
        }
        // Running sessions are sent to the model only when the settings allow it.
        if (sessionStillRunning && !explainerSettings.isExplainRunningSession()) {
            return Response.ok(Collections.singletonMap("data",meaning.toString() + "(Session still running, will not use explainer)")).build();
        }
        try {
            // Values are loaded only after every check passed. Every series in dataSource is
            // filled for the parsed time window, and maxDataPoints is passed along.
            databaseServiceProvider.getDatabase().fillRenderDataSource(MeasurementElement.TIME_MEASUREMENT, dataSource, measurementImporter, fromTime, untilTime, maxDataPoints);
        } catch (SQLException e) {
            log.error("SQL Error in fillRenderDataSource for explainer service", e);
            throw new DashboardException("SQL Error in fillRenderDataSource " + e, e);
        }
        // All series rendered as one text block for the prompt; the includeTime setting is passed
        // through.
        String dataText = dataSource.asDataText(explainerSettings.isIncludeTime());

        String prePrompt = explainerSettings.getPrePrompt();
        String postPrompt = explainerSettings.getPostPrompt();
        // Meanings go after the post-prompt, so the user message reads data, line break,
        // post-prompt with meanings, line break.
        if (meaning.length()>0) {
            postPrompt += meaning.toString();
        }
        try {
            OpenAiService service = openAiService(explainerSettings);
            List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();

            ChatMessage systemMessage = new ChatMessage();
            systemMessage.setRole(ChatMessageRole.SYSTEM.value());
            systemMessage.setContent(prePrompt);
            // The system message is sent only when a pre-prompt is configured.
            if (prePrompt != null) {
                chatMessages.add(systemMessage);
            }

            ChatMessage message  = new ChatMessage();
            message.setRole(ChatMessageRole.USER.value());
            message.setContent(dataText + System.lineSeparator() + postPrompt + System.lineSeparator());
            chatMessages.add(message);

            log.debug("Prompt: {} {} {}", prePrompt, dataText, postPrompt);
            // Model, token limit and temperature come from settings. Exactly one choice is
            // requested and only the first is read.
            ChatCompletionRequest chatCompletionRequest = ChatCompletionRequest.builder()
                    .model(explainerSettings.getModel())
                    .maxTokens(explainerSettings.getMaxTokens())
                    .temperature(explainerSettings.getTemperature())
                    .n(1) // Assume just 1 response
                    .messages(chatMessages)
                    .build();
            ChatCompletionResult completionResult = service.createChatCompletion(chatCompletionRequest);
            log.debug("Got results. Usage: " + completionResult.getUsage());
            StringBuilder response = new StringBuilder();
            // The meanings go before the AI text only when showExplanation is enabled.
            if (explainerSettings.isShowExplanation() && meaning.length()>0) {
                response.append(meaning);
            }
            if (completionResult.getChoices().isEmpty()) {
                response.append("No AI explanation");
            } else {
                response.append("\nAI Generated Explanation:\n" + completionResult.getChoices().get(0).getMessage().getContent());
            }
            return Response.ok(Collections.singletonMap("data",escape(response.toString()))).build();
        } catch (OpenAiHttpException oahe) {
            log.error("HTTP Error contacting ChartGPT", oahe);
            // A 401 from the API becomes an authentication message; other HTTP errors get a
            // generic one.
            if (oahe.getCause() != null && oahe.getCause() instanceof HttpException) {
                HttpException httpException = (HttpException) oahe.getCause();
                if (httpException.code() == 401) {
                    throw new DashboardException("Failed to get ChatGPT explanation. Authentication error " + oahe, oahe);
                }
            }
            throw new DashboardException("Failed to get ChatGPT explanation. Http Exception " + oahe, oahe);
        } catch (Exception e) {
            log.error("Error contacting ChartGPT",e);
            // When the cause is a socket timeout, the meanings are returned with a note instead of
            // an error. Every other failure, including a DashboardException raised inside the try,
            // is wrapped again here.
            if (e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
                // Timeout: return the meaning data with a note instead of failing
                return Response.ok(Collections.singletonMap("data",
                        escape(meaning.toString() + "\n(ChatGPT Explanation not available - timeout getting response, try again later)"))).build();
            }
            throw new DashboardException("Failed to get ChatGPT explanation. " + e, e);
        }
    }

    // With no base URL set, the library's default endpoint is used. Otherwise the library's
    // default client and Retrofit are built with the token and timeout but pointed at
    // openAiBaseUrl. For example, timeoutSeconds 30 gives the client a 30-second timeout.
    private static OpenAiService openAiService(ExplainerSettings settings) {
        Duration timeout = Duration.ofSeconds(settings.getTimeoutSeconds());
        if (settings.getOpenAiBaseUrl() == null) {
            return new OpenAiService(settings.getOpenAiToken(), timeout);
        }
        OkHttpClient client = OpenAiService.defaultClient(settings.getOpenAiToken(), timeout);
        Retrofit retrofit = OpenAiService.defaultRetrofit(client, OpenAiService.defaultObjectMapper()).newBuilder()
                .baseUrl(settings.getOpenAiBaseUrl()).build();
        return new OpenAiService(retrofit.create(OpenAiApi.class), client.dispatcher().executorService());
    }

    public void setDatabaseServiceProvider(DatabaseServiceProvider databaseServiceProvider) {
        this.databaseServiceProvider = databaseServiceProvider;
    }
    // HTML-escapes first and then turns newlines into <br/>, so the added tags are not escaped
    // themselves; 'a<b\nc' becomes 'a&lt;b<br/>c'.
    private static String escape(String str) {
        return StringEscapeUtils.escapeHtml4(str).replace("\n", "<br/>");
    }

    public MeasurementImporter getMeasurementImporter() {
        return measurementImporter;
    }

    public void setMeasurementImporter(MeasurementImporter measurementImporter) {
        this.measurementImporter = measurementImporter;
    }
}
