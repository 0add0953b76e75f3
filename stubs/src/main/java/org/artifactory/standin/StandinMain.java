// Stand-in for the host: the program's start. Reads the settings file given as the first argument (none: all
// defaults, see StandinSettings), starts the module over HTTP (StandinServer) and serves until stopped.
package org.artifactory.standin;

import java.nio.file.Path;

public final class StandinMain {
    private StandinMain() {
    }

    public static void main(String[] args) throws Exception {
        StandinSettings settings = StandinSettings.load(args.length > 0 ? Path.of(args[0]) : null);
        StandinServer server = StandinServer.start(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close, "standin-shutdown"));
        System.out.println("Release bundles service listening at " + server.baseUri());
    }
}
