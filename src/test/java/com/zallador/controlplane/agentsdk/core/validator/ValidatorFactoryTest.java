/*
 * Checks that ValidatorFactory.getValidator returns one shared instance, and that this instance
 * reports a @NotNull field left null as exactly one violation.
 */
package com.zallador.controlplane.agentsdk.core.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ValidatorFactoryTest {

    static class Bean {
        @NotNull
        String name;
    }

    @Test
    void sharedValidatorReportsViolations() {
        // assertSame checks identity rather than equality, so the two calls must return the same
        // object.
        assertSame(ValidatorFactory.getValidator(), ValidatorFactory.getValidator());

        Set<ConstraintViolation<Bean>> violations = ValidatorFactory.getValidator().validate(new Bean());
        assertEquals(1, violations.size());
        assertEquals("name", violations.iterator().next().getPropertyPath().toString());
    }
}
