package org.selveno.community.contentgovernance.ai;

/**
 * The model's reply to one exchange: its text and the tokens it took in and gave out.
 */
public record Completion(String text, int inputTokens, int outputTokens) {
}
