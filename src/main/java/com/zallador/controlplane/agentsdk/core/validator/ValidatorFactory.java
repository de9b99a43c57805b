package com.zallador.controlplane.agentsdk.core.validator;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

/**
 * Basic validator factory that does a basic one time init.
 */
public final class ValidatorFactory {
    private static Validator validator;

    /**
     * Static access only.
     */
    private ValidatorFactory(){}

    /**
     * Gets instance of validator
     * @return The validator instance
     */
    public static Validator getValidator() {
        // Built on the first call; later calls return the cached validator instead of building
        // another factory.
        if(validator == null) {
            jakarta.validation.ValidatorFactory factory =
                    Validation.buildDefaultValidatorFactory();
            ValidatorFactory.validator = factory.getValidator();
        }
        return validator;
    }
}
