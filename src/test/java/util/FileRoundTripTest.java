package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileRoundTripTest {

	/** A CSV export with BOM (as PopMenu writes it) reads back line by line without the BOM. */
	@Test
	public void csvExportReadsBack() throws Exception {
		File f = File.createTempFile("devlist", ".csv");
		try {
			MBFileWrite w = new MBFileWrite();
			w.open(f.getPath());
			w.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
			w.write("类型,MAC\r\n", "utf-8");
			w.write("HF2211,ACCF23000001\r\nEG46,ACCF23000002\r\n", "utf-8");
			w.close();

			MFileReadLine r = new MFileReadLine();
			r.open(f.getPath());
			assertEquals("类型,MAC", r.readLine());
			assertEquals("HF2211,ACCF23000001", r.readLine());
			assertEquals("ACCF23000002", r.readLine().split(",")[1]);
			assertNull(r.readLine());
			r.close();

			MFileAppend a = new MFileAppend();
			a.open(f.getPath());
			a.write("X,Y\r\n");
			a.close();
			MFileWriter mw = new MFileWriter();
			mw.open(f.getPath() + ".2");
			mw.write("only");
			mw.close();
			assertEquals(4, Files.readAllLines(f.toPath()).size());
			assertEquals("only", new String(Files.readAllBytes(new File(f.getPath() + ".2").toPath()), "utf-8"));
		} finally {
			f.delete();
			new File(f.getPath() + ".2").delete();
		}
	}

	/** The script copy sent to a module keeps only the command lines. */
	@Test
	public void scriptPackDropsCommentsAndBlanks() throws Exception {
		File src = File.createTempFile("script", ".txt");
		File dst = new File(src.getPath() + ".packed");
		try {
			Files.write(src.toPath(), "# header\n\n  AT+A=1  \n#c\nAT+B=2\n".getBytes("utf-8"));
			LoadFilePack.packHis(src.getPath(), dst.getPath());
			assertEquals("AT+A=1\r\nAT+B=2\r\n", new String(Files.readAllBytes(dst.toPath()), "utf-8"));
		} finally {
			src.delete();
			dst.delete();
		}
	}
}
