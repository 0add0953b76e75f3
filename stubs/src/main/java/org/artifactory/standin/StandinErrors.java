// Stand-in for the host: its error answers, {"errors":[{"status":...,"message":...}]} as JSON. A BundleException
// answers its status and public message; a JAX-RS error its own status; a body that is not JSON 400; anything else
// 500, logged.
package org.artifactory.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.acl.error.base.BundleException;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class StandinErrors {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private StandinErrors() {
    }

    public record ErrorResponse(List<Error> errors) {
    }

    public record Error(int status, String message) {
    }

    public static ErrorResponse body(int status, String message) {
        return new ErrorResponse(List.of(new Error(status, message)));
    }

    public static Response response(int status, String message) {
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body(status, message)).build();
    }

    public static byte[] json(int status, String message) {
        try {
            return MAPPER.writeValueAsBytes(body(status, message));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Provider
    public static class BundleExceptionMapper implements ExceptionMapper<BundleException> {
        @Override
        public Response toResponse(BundleException e) {
            if (e.getStatusCode() >= 500) {
                log.error("Request failed: {}", e.getInternalMessage(), e);
            } else {
                log.debug("Request refused: {}", e.getInternalMessage(), e);
            }
            return response(e.getStatusCode(), StringUtils.defaultIfEmpty(e.getPublicMessage(), e.getMessage()));
        }
    }

    @Provider
    public static class UnexpectedExceptionMapper implements ExceptionMapper<Throwable> {
        @Override
        public Response toResponse(Throwable e) {
            if (e instanceof WebApplicationException webError) {
                Response original = webError.getResponse();
                return Response.fromResponse(original).type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(body(original.getStatus(), e.getMessage())).build();
            }
            if (e instanceof JsonProcessingException
                    || e instanceof ProcessingException && e.getCause() instanceof JsonProcessingException) {
                return response(400, "Invalid JSON body: " + e.getMessage());
            }
            log.error("Unexpected error", e);
            return response(500, "Internal server error");
        }
    }
}
