// Stand-in for the maker's Xray client library type org.jfrog.xray.client.models.event.ChecksumData.
package org.jfrog.xray.client.models.event;

import lombok.Data;

@Data
public class ChecksumData {
    private String sha256;
}
