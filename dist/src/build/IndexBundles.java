import com.apple.transporter.launcher.util.PrintStreamLogger;
import com.apple.transporter.obr.OBRDirectoryIndexer;

import java.io.File;

import org.osgi.framework.Version;
import org.osgi.service.indexer.impl.RepoIndex;

/**
 * Writes DIR/repository.xml, the index of the bundles in DIR named VERSION, with the starter's own
 * indexer (the one repo.index.obr.version runs): java -cp ... IndexBundles.java DIR VERSION
 */
public class IndexBundles {
	public static void main(String[] args) throws Exception {
		// args[0] is the directory and args[1] the version. Missing arguments or a malformed
		// version fail here, before anything is indexed. The indexer is closed even if indexing
		// throws.
		try (OBRDirectoryIndexer indexer = new OBRDirectoryIndexer(new RepoIndex(), Version.parseVersion(args[1]), new File(args[0]))) {
			indexer.setLogger(new PrintStreamLogger(false));
			indexer.start();
			indexer.indexAnyOthers();
		}
	}
}
