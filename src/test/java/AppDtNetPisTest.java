/*
 * JUnit tests drive a real AppDtNetPis through its PanelDownload, clicking buttons on the Swing
 * event thread and checking labels and App.Net. Ui runs a step synchronously on that thread, while
 * WaitFor polls for results that the refresh timer or network threads deliver later. The download
 * tests start a device script, wait for it to show Online, pick the file in the real file chooser,
 * start the download and follow the progress bar until it ends. TearDown stops the device, the
 * timer and the network after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs under Xvfb; the download tests need root for the device stand-in's network namespace.
public class AppDtNetPisTest
{
	/**
	 * Set by Start; TearDown skips cleanup while it is still null.
	 */
	AppDtNetPis App;
	PanelDownload Panel;
	Process Device;

	/**
	 * JUnit gives each test a fresh directory for the file and the device's image.
	 */
	@TempDir
	Path Dir;

	@AfterEach
	void TearDown() throws Exception
	{
		if(Device != null)
			Device.destroy();
		if(App != null)
		{
			// The refresh timer is stopped before disconnecting so Refresh no longer polls App.Net
			// while the frame is torn down.
			Ui(() -> Panel.TimerRefresh.stop());
			App.Net.Disconnect();
			Ui(() -> App.FrameMain1.dispose());
		}
	}

	void Start() throws Exception
	{
		App = new AppDtNetPis();
		Panel = App.FrameMain1.PanelDownload;
	}

	/**
	 * invokeAndWait blocks until the task has run, so assertions right after it see the effect of
	 * a click.
	 */
	static void Ui(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Polls every 50 ms and fails with the message once the deadline passes. For example, 5
	 * seconds gives a 5000 ms deadline and about 100 polls, and the 1000L keeps the product in
	 * long arithmetic.
	 */
	static void WaitFor(String what, int seconds, BooleanSupplier cond) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(!cond.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Sets the type and ID and clicks Set in one event-thread task, so Reset sees both new values.
	 */
	void SetTarget(int type_index, int id) throws Exception
	{
		Ui(() ->
		{
			Panel.ComboType.setSelectedIndex(type_index);
			Panel.SpinnerId.setValue(id);
			Panel.ButtonSet.doClick();
		});
	}

	@Test
	void StartShowsWindowWithPanel() throws Exception
	{
		Start();
		assertEquals("Download Tool for NetPis V1.0", App.FrameMain1.getTitle());
		assertTrue(App.FrameMain1.isVisible());
		assertSame(App.FrameMain1.getContentPane(), Panel.getParent());
		assertEquals("AMP", Panel.ComboType.getSelectedItem());
	}

	@Test
	void ConnectDisconnectConnectAgain() throws Exception
	{
		Start();
		// doClick runs ConnectOrDisconnect synchronously, so the connection already exists when
		// the click returns.
		Ui(() -> Panel.ButtonConnect.doClick());
		assertTrue(App.Net.isConnected());
		WaitFor("connected label", 5, () -> Panel.LabelConnect.getText().equals("Connected"));
		assertEquals("Disconnect", Panel.ButtonConnect.getText());

		// a second copy of the tool cannot bind the ports
		AppDtNetPis other = new AppDtNetPis();
		PanelDownload other_panel = other.FrameMain1.PanelDownload;
		Ui(() -> other_panel.ButtonConnect.doClick());
		// The failed connect leaves the second copy disconnected and sets its status message.
		assertFalse(other.Net.isConnected());
		assertEquals("Disconnected", other_panel.LabelConnect.getText());
		assertTrue(other_panel.LabelStatus.getText().startsWith("Connect failed"));
		// The extra copy's timer and frame are released here because TearDown only knows about
		// App.
		Ui(() -> { other_panel.TimerRefresh.stop(); other.FrameMain1.dispose(); });

		Ui(() -> Panel.ButtonConnect.doClick());
		assertFalse(App.Net.isConnected());
		assertEquals("Disconnected", Panel.LabelConnect.getText());
		// Disconnect reports false when nothing is connected.
		assertFalse(App.Net.Disconnect());

		// Connecting again succeeds, so the earlier disconnect released the ports.
		Ui(() -> Panel.ButtonConnect.doClick());
		assertTrue(App.Net.isConnected());
	}

	/**
	 * Builds an inspection pack that claims the given type, ID and IPv4 source, and sends it over
	 * loopback to the port the device script also sends inspection packs to.
	 */
	static void SendInspection(int type, int id, byte[] ip4, byte[] data) throws Exception
	{
		ProtocolNetPis p = new ProtocolNetPis(type, id, ip4, 0x51, 1, new byte[]{127, 0, 0, 1});
		byte[] pack = new byte[64];
		int len = p.GetSendPack(pack, ProtocolNetPis.KW_INSPECTION, data, data.length);
		try(DatagramSocket s = new DatagramSocket())
		{
			s.send(new DatagramPacket(pack, len, InetAddress.getLoopbackAddress(), 0xC3E8));
		}
	}

	@Test
	void InspectionShowsTargetState() throws Exception
	{
		Start();
		Ui(() -> Panel.ButtonConnect.doClick());
		int[] types = {ProtocolNetPis.DEVTYPE_DCP, ProtocolNetPis.DEVTYPE_EHP, ProtocolNetPis.DEVTYPE_AMP};
		// Each type carries its version at a different data offset: DCP at 14, EHP at 4 and AMP at
		// 3, the same offsets the device program writes.
		int[] offsets = {14, 4, 3};
		for(int n = 0; n < 3; ++n)
		{
			final int i = n;
			SetTarget(i, 9);
			byte[] data = new byte[20];
			data[offsets[i]] = (byte)(i + 1);
			data[offsets[i] + 3] = (byte)200;

			// A pack from ID 10 while the target is ID 9 must leave the state Offline.
			SendInspection(types[i], 10, new byte[]{10, 1, 2, 3}, data);
			Thread.sleep(500);
			assertEquals("State: Offline", Panel.LabelState.getText());

			SendInspection(types[i], 9, new byte[]{10, 1, 2, (byte)(130 + i)}, data);
			WaitFor("Online", 5, () -> Panel.LabelState.getText().equals("State: Online"));
			WaitFor("IP", 5, () -> Panel.LabelIp.getText().equals("IP: 10.1.2." + (130 + i)));
			WaitFor("version", 5, () -> Panel.LabelVersion.getText().equals("Version: " + (i + 1) + ".0.0.200"));
		}
	}

	@Test
	void DownloadRefusedWhenNotConnectedOrNoFile() throws Exception
	{
		Start();
		Ui(() -> Panel.ButtonDownloadApp.doClick());
		assertEquals("Not connected.", Panel.LabelStatus.getText());

		Ui(() -> Panel.ButtonConnect.doClick());
		Ui(() -> Panel.ButtonDownloadDing.doClick());
		assertEquals("No file chosen.", Panel.LabelStatus.getText());
		// Neither refused click may leave a download marked as started.
		assertFalse(App.Net.DownloadGetStarted());
	}

	@Test
	void ProtocolPackParsesBack()
	{
		ProtocolNetPis p = new ProtocolNetPis(0x51, 7, new byte[]{10, 51, 0, (byte)200}, 0x0B, 3, new byte[]{10, 51, 0, 2});
		byte[] data = {1, 2, (byte)0xFE};
		byte[] pack = new byte[32];
		// Three data bytes give a 24-byte pack, so a 23-byte buffer is too small and GetSendPack
		// returns -1.
		assertEquals(24, p.GetSendPack(pack, ProtocolNetPis.KW_DOWNLOAD_APP, data, 3));
		assertEquals(-1, p.GetSendPack(new byte[23], ProtocolNetPis.KW_DOWNLOAD_APP, data, 3));

		// The parsing constructor must recover every header field that GetSendPack wrote.
		ProtocolNetPis r = new ProtocolNetPis(pack, 24);
		assertEquals(0x51, r.GetSrcType());
		assertEquals(7, r.GetSrcId());
		assertArrayEquals(new byte[]{10, 51, 0, (byte)200}, r.GetSrcIp4());
		assertEquals(0x0B, r.GetDestType());
		assertEquals(3, r.GetDestId());
		assertEquals(ProtocolNetPis.KW_DOWNLOAD_APP, r.GetKeyword());
		assertEquals(3, r.GetDataLen());
		// Only the first 3 bytes are compared, because the returned buffer may be longer than the
		// data.
		assertArrayEquals(data, Arrays.copyOf(r.GetDataBuf(), 3));
	}

	// ---- downloads to the device stand-in (stubs/netpis-device.sh, namespace netpis) ----

	void Download(int type_index, String type, boolean multiple, boolean ding, int start_id) throws Exception
	{
		System.setProperty("netpis.broadcast", "10.51.0.255");
		File image = Dir.resolve("image.bin").toFile();
		// 2500 bytes need 3 blocks of 1024, since 2048 < 2500 ≤ 3072. The seed makes the content
		// repeatable per type.
		byte[] content = new byte[2500];
		new Random(type_index).nextBytes(content);
		File file = Files.write(Dir.resolve("file.bin"), content).toFile();

		Device = new ProcessBuilder("stubs/netpis-device.sh", type, "4", "1.2.3.200", image.getPath()).inheritIO().start();
		Start();
		SetTarget(type_index, 4);
		Ui(() -> Panel.ButtonConnect.doClick());
		// Allows up to 60 seconds for the device's inspection packs to make the target Online.
		WaitFor("device Online", 60, () -> Panel.LabelState.getText().equals("State: Online"));
		assertEquals("IP: 10.51.0.2", Panel.LabelIp.getText());
		assertEquals("Version: 1.2.3.200", Panel.LabelVersion.getText());

		// choose the file in the Browse dialog
		SwingUtilities.invokeLater(() -> Panel.ButtonBrowse.doClick());
		JFileChooser[] chooser = new JFileChooser[1];
		// Scans open windows for a showing dialog and takes the first component of its content
		// pane as the chooser opened by Browse.
		WaitFor("file chooser", 10, () ->
		{
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing())
					chooser[0] = (JFileChooser)((JDialog)w).getContentPane().getComponent(0);
			return chooser[0] != null;
		});
		// approveSelection closes the dialog with APPROVE_OPTION, so Browse stores the file and
		// shows its path.
		Ui(() -> { chooser[0].setSelectedFile(file); chooser[0].approveSelection(); });
		WaitFor("file shown", 5, () -> Panel.TextFile.getText().equals(file.getPath()));

		SetTarget(type_index, start_id);	// on another ID the device misses the start pack and the tool retries
		Ui(() ->
		{
			Panel.CheckMultiple.setSelected(multiple);
			(ding ? Panel.ButtonDownloadDing : Panel.ButtonDownloadApp).doClick();
		});
		// "started." is only shown when the start call returned true.
		assertTrue(Panel.LabelStatus.getText().endsWith("started."));
		SetTarget(type_index, 4);
		int[] seen = new int[1];
		WaitFor("download end", 30, () ->
		{
			// Only counts progress once the bar's maximum is the expected 3 blocks, and records
			// the highest block reached, which must be 3.
			if(Panel.ProgressBlocks.getMaximum() == 3)
				seen[0] = Math.max(seen[0], Panel.ProgressBlocks.getValue());
			return App.Net.DownloadGetStarted() == false;
		});
		assertEquals(3, seen[0]);
		// The device writes whole 1024-byte blocks, so the image must equal the content
		// zero-padded to 3072 bytes.
		assertArrayEquals(Arrays.copyOf(content, 3 * 1024), Files.readAllBytes(image.toPath()));
	}

	@Test
	void DownloadAppToOneDevice() throws Exception
	{
		// Combo index 2 (AMP) is paired with device type "11" and starts on ID 5, so the first
		// start pack misses the device.
		Download(2, "11", false, false, 5);
		assertEquals("Content: app", Panel.LabelContentType.getText());
	}

	@Test
	void DownloadAppToAllDevicesOfType() throws Exception
	{
		// Combo index 1 with Multiple set, started directly on the device's ID 4.
		Download(1, "8", true, false, 4);
	}

	@Test
	void DownloadDing() throws Exception
	{
		// Combo index 0 using the Ding button, so the content label must read ding afterwards.
		Download(0, "2", false, true, 4);
		assertEquals("Content: ding", Panel.LabelContentType.getText());
	}
}
