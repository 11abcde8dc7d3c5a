/*
 * Stand-in for a MongoDB server, for running the programs here: an in-memory server
 * (de.bwaldvogel:mongo-java-server 1.39.0, memory backend) on 127.0.0.1:27017, which speaks the
 * legacy protocol of the 2.14.3 driver. Its data lives only while it runs. See the README.
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class LocalMongoServer {

	public static void main(String[] args) throws InterruptedException {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
		System.out.println("Mongo stand-in on " + server.getLocalAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		Thread.currentThread().join();
	}
}
