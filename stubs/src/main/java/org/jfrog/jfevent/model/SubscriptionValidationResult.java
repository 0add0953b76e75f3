// Stand-in for the maker's event library type org.jfrog.jfevent.model.SubscriptionValidationResult.
package org.jfrog.jfevent.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class SubscriptionValidationResult {
    private final List<String> errors = new ArrayList<>();

    public void addError(String error) {
        errors.add(error);
    }
}
