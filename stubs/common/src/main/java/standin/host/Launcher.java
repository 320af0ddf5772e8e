/* Stand-in host: the command that starts one product with the plug-in on localhost. */
package standin.host;

import java.io.File;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Launcher <jira|confluence|bitbucket|bamboo|fisheye> <version> <seed.json> [port]");
            System.exit(2);
        }
        Host host = Host.start(args[0], args[1], new File(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 2990);
        System.out.println(args[0] + " " + args[1] + " is up: " + host.baseUri() + "/plugins/servlet/samlsso/toolbox");
        host.join();
    }
}
