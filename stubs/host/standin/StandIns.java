/*
 * Starts the backend and VPN gateway stand-ins on this machine, with the data in stubs/data:
 * the backend on port 8080 (the app's default server address), the gateway on 7443.
 */
package standin;

public class StandIns {
    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(8080, BackendServer.loadData("backend.json"));
        GatewayServer gateway = new GatewayServer(7443, BackendServer.loadData("gateway.json"), backend::checkUser);
        backend.start();
        gateway.start();
        System.out.println("backend on 127.0.0.1:" + backend.getPort() + ", gateway on 127.0.0.1:" + gateway.getPort());
        Thread.currentThread().join();
    }
}
