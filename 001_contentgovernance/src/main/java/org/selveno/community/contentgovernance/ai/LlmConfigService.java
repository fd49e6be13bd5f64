package org.selveno.community.contentgovernance.ai;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

/**
 * Shared LLM configuration: the provider, the model and the API key, set once and used by every AI
 * capability, plus token caps, rate limits, costs and a prompt appendix. The capabilities check
 * {@link #isEnabled()}; when it is false they stay out of the loop rather than failing on a call with
 * no credentials. Updates apply live, no restart.
 */
@Component(
        service = LlmConfigService.class,
        configurationPid = LlmConfigService.PID,
        property = {
                "service.description=Content Governance - shared LLM configuration",
                "service.vendor=Selveno Solutions Group SA"
        },
        immediate = true
)
public class LlmConfigService {

    public static final String PID = "org.selveno.community.contentgovernance.llm";

    // Starts from an empty map so every getter answers its defaults before activation: disabled,
    // 6000 tokens, 30 and 5 calls, zero costs.
    private volatile Snapshot config = Snapshot.from(Collections.emptyMap());

    @Activate
    @Modified
    protected void activate(Map<String, Object> properties) {
        // One volatile write swaps the whole snapshot, so a reader never sees the provider of one
        // update with the key of another.
        this.config = Snapshot.from(properties);
    }

    /**
     * True when the shared LLM config points at a supported provider with a model and an API key.
     */
    public boolean isEnabled() {
        // Read once into a local so the three checks below all test the same snapshot even if an
        // update lands in between.
        Snapshot s = config;
        return Providers.forName(s.provider()) != null
                && !s.model().isEmpty()
                && !s.apiKey().isEmpty();
    }

    /**
     * The configured provider, or null when missing or unsupported.
     */
    public LlmProvider provider() {
        // Goes through isEnabled, so a provider with no model or no key still answers null here.
        return isEnabled() ? Providers.forName(config.provider()) : null;
    }

    public String providerName() {
        // Lower-cased with the root locale so the name does not change with the server's default
        // locale.
        return isEnabled() ? config.provider().toLowerCase(Locale.ROOT) : "";
    }

    public String model() {
        return isEnabled() ? config.model() : "";
    }

    /**
     * True when the configured provider can be shown images.
     */
    public boolean supportsImages() {
        LlmProvider p = provider();
        return p != null && p.supportsImages();
    }

    /**
     * A complete, effective {@link LlmSettings} from the configuration, or null while disabled.
     * {@code maxTokens} is the caller's own cap.
     */
    public LlmSettings settings(int maxTokens) {
        // Read once, so the provider, its endpoint, the key and the model all come from the same
        // update.
        Snapshot s = config;
        LlmProvider p = Providers.forName(s.provider());
        if (p == null || s.model().isEmpty() || s.apiKey().isEmpty()) {
            return null;
        }
        // An empty base URL falls back to the provider's own endpoint; a set one always wins.
        String baseUrl = s.baseUrl().isEmpty() ? p.defaultBaseUrl() : s.baseUrl();
        return new LlmSettings(p.name(), s.apiKey(), baseUrl, s.model(), maxTokens);
    }

    /**
     * A capability's system prompt with the shared appendix appended; unchanged when there is none.
     */
    public String withAppendix(String system) {
        String appendix = config.promptAppendix();
        // A blank appendix leaves the prompt untouched; otherwise it follows a blank line and a
        // fixed heading.
        return appendix.isEmpty() ? system : system + "\n\nAdditional instructions from this site's administrator:\n" + appendix;
    }

    public int maxTokens() {
        return config.maxTokens();
    }

    public int reportMaxTokens() {
        return config.reportMaxTokens();
    }

    public int rateMaxCalls() {
        return config.rateMaxCalls();
    }

    public int reportRateMaxCalls() {
        return config.reportRateMaxCalls();
    }

    public double costInputPerMTokens() {
        return config.costInput();
    }

    public double costOutputPerMTokens() {
        return config.costOutput();
    }

    /**
     * The raw properties, validated and defaulted. The API key is a secret: it appears in no
     * logged string of it.
     */
    private record Snapshot(String provider, String model, String apiKey, String baseUrl,
                            int maxTokens, int reportMaxTokens, int rateMaxCalls, int reportRateMaxCalls,
                            double costInput, double costOutput, String promptAppendix) {

        /**
         * Caps have floors: a token cap below 256 becomes 256, a rate below 1 becomes 1, a
         * negative cost becomes 0. For example AI_MAX_TOKENS of 100 gives 256.
         */
        static Snapshot from(Map<String, Object> properties) {
            return new Snapshot(
                    str(properties, "AI_PROVIDER"),
                    str(properties, "AI_MODEL"),
                    str(properties, "AI_API_KEY"),
                    str(properties, "AI_BASE_URL"),
                    Math.max(256, intVal(properties, "AI_MAX_TOKENS", 6000)),
                    Math.max(256, intVal(properties, "AI_REPORT_MAX_TOKENS", 6000)),
                    Math.max(1, intVal(properties, "AI_RATE_MAX_CALLS", 30)),
                    Math.max(1, intVal(properties, "AI_REPORT_RATE_MAX_CALLS", 5)),
                    Math.max(0.0, dblVal(properties, "AI_COST_INPUT_PER_MTOKENS")),
                    Math.max(0.0, dblVal(properties, "AI_COST_OUTPUT_PER_MTOKENS")),
                    str(properties, "AI_PROMPT_APPENDIX"));
        }

        private static String str(Map<String, Object> m, String key) {
            Object v = m.get(key);
            // Only String values count; a missing key or any other type reads as empty, and the
            // value is trimmed.
            return v instanceof String ? ((String) v).trim() : "";
        }

        private static int intVal(Map<String, Object> m, String key, int def) {
            try {
                // A missing key becomes the text "null", which fails to parse and so yields the
                // default, as does any non-numeric text.
                return Integer.parseInt(String.valueOf(m.get(key)).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        private static double dblVal(Map<String, Object> m, String key) {
            try {
                return Double.parseDouble(String.valueOf(m.get(key)).trim());
            } catch (NumberFormatException e) {
                // A missing or malformed cost reads as zero, which the floor then keeps.
                return 0.0;
            }
        }

        @Override
        public String toString() {
            // apiKey is a secret: it must never appear in a logged string of this record.
            return "Snapshot[provider=" + provider + ", model=" + model
                    + ", apiKey=" + (apiKey.isEmpty() ? "<empty>" : "***") + "]";
        }
    }
}
