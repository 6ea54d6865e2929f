package jp.solletro.hapymaher.wallpaper.stand;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** The committed R.java is the R that is compiled: aapt must give every resource the same id. */
public class RTest {
	static List<String> ids(String r_java) throws Exception {
		return Files.readAllLines(Path.of(r_java, "jp/solletro/hapymaher/wallpaper/stand/R.java")).stream()
				.map(String::trim).filter(line -> line.contains("class ") || line.contains("=0x")).collect(Collectors.toList());
	}

	@Test
	public void aapt_gives_the_committed_ids() throws Exception {
		assertEquals(ids("src/main/java"), ids("target/aapt/r"));
	}
}
