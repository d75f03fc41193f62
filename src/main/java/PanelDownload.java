/*
 * Swing panel that lets the user connect the tool's network side (App.Net), pick a target device
 * type and ID, see that target's state, choose a file and start an app or ding download. Button
 * handlers and a 200 ms Swing Timer all run on the event thread. The timer calls Refresh, which
 * copies connection state, App.TargetDev fields and download progress into the labels. Browse
 * stores the chosen file in DownloadFile, and Download reads it from there.
 */
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

public class PanelDownload extends JPanel
{
	/**
	 * Parallel to DEV_TYPES: the combo's selected index picks the type code. For example, index 2
	 * shows "AMP" and sends DEVTYPE_AMP, so both arrays must keep the same order and length.
	 */
	final String[] DEV_TYPE_NAMES = {"DCP", "EHP", "AMP"};
	final int[] DEV_TYPES = {ProtocolNetPis.DEVTYPE_DCP, ProtocolNetPis.DEVTYPE_EHP, ProtocolNetPis.DEVTYPE_AMP};

	AppDtNetPis App;
	/**
	 * Stays null until Browse gets an approved choice, and Download refuses to start while it is
	 * null.
	 */
	File DownloadFile;

	JButton ButtonConnect;
	JLabel LabelConnect;
	JComboBox<String> ComboType;
	JSpinner SpinnerId;
	JButton ButtonSet;
	JLabel LabelState;
	JLabel LabelIp;
	JLabel LabelVersion;
	JButton ButtonBrowse;
	JTextField TextFile;
	JCheckBox CheckMultiple;
	JButton ButtonDownloadApp;
	JButton ButtonDownloadDing;
	JLabel LabelContentType;
	JProgressBar ProgressBlocks;
	JLabel LabelStarted;
	JLabel LabelStatus;
	Timer TimerRefresh;

	public PanelDownload(AppDtNetPis app)
	{
		// One column with any number of rows, so each AddRow call becomes the next equal-height
		// row.
		super(new GridLayout(0, 1));
		this.App = app;

		ButtonConnect = new JButton("Connect");
		LabelConnect = new JLabel("Disconnected");
		AddRow(new JLabel("Local IP: " + App.Net.getLocalIpStr()), ButtonConnect, LabelConnect);

		ComboType = new JComboBox<String>(DEV_TYPE_NAMES);
		ComboType.setSelectedIndex(2);	// AMP id 1, as new Device() has it
		// IDs run from 1 to 255 in steps of 1 and start at 1. The value is an Integer, which the
		// Set handler casts.
		SpinnerId = new JSpinner(new SpinnerNumberModel(1, 1, 255, 1));
		ButtonSet = new JButton("Set");
		AddRow(new JLabel("Target type:"), ComboType, new JLabel("ID:"), SpinnerId, ButtonSet);

		LabelState = new JLabel("State: " + Device.STATE_OFFLINE);
		LabelIp = new JLabel("IP: ");
		LabelVersion = new JLabel("Version: ");
		AddRow(LabelState, LabelIp, LabelVersion);

		ButtonBrowse = new JButton("Browse");
		TextFile = new JTextField(30);
		TextFile.setEditable(false);
		AddRow(ButtonBrowse, TextFile);

		CheckMultiple = new JCheckBox("Multiple");
		ButtonDownloadApp = new JButton("Download APP");
		ButtonDownloadDing = new JButton("Download Ding");
		AddRow(CheckMultiple, ButtonDownloadApp, ButtonDownloadDing);

		LabelContentType = new JLabel("Content: ");
		ProgressBlocks = new JProgressBar();
		ProgressBlocks.setStringPainted(true);
		ProgressBlocks.setString("0 / 0");
		LabelStarted = new JLabel("Idle");
		AddRow(LabelContentType, ProgressBlocks, LabelStarted);

		LabelStatus = new JLabel(" ");
		AddRow(LabelStatus);

		ButtonConnect.addActionListener(e -> ConnectOrDisconnect());
		// Looks up the type code at the combo's index and passes it to TargetDev.Reset with the
		// spinner's ID. For example, "EHP" with ID 9 gives Reset(DEVTYPE_EHP, 9).
		ButtonSet.addActionListener(e -> App.TargetDev.Reset(DEV_TYPES[ComboType.getSelectedIndex()], (Integer)SpinnerId.getValue()));
		ButtonBrowse.addActionListener(e -> Browse());
		ButtonDownloadApp.addActionListener(e -> Download("app"));
		ButtonDownloadDing.addActionListener(e -> Download("ding"));

		// TargetDev is created after the frame: read it only from here on
		TimerRefresh = new Timer(200, e -> Refresh());
		TimerRefresh.start();
	}

	/**
	 * Wraps the parts in one left-aligned row, so the order of calls sets the top-to-bottom
	 * layout.
	 */
	void AddRow(Component... parts)
	{
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for(Component part : parts)
		{
			row.add(part);
		}
		add(row);
	}

	/**
	 * Toggles the connection, then refreshes at once so the button and label don't wait for the
	 * next timer tick. A successful connect does not clear an earlier failure message.
	 */
	void ConnectOrDisconnect()
	{
		if(App.Net.isConnected())
		{
			App.Net.Disconnect();
		}
		else if(App.Net.Connect() == false)
		{
			LabelStatus.setText("Connect failed: ports in use?");
		}
		Refresh();
	}

	void Browse()
	{
		JFileChooser chooser = new JFileChooser();
		// Cancelling the dialog keeps the previously chosen file.
		if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			DownloadFile = chooser.getSelectedFile();
			TextFile.setText(DownloadFile.getPath());
		}
	}

	/**
	 * Checks the connection before the file, so with neither the user sees "Not connected.". Only
	 * "ding" uses the ding start; any other value goes to DownloadStart with the Multiple
	 * checkbox. A false result is shown as a still-running download.
	 */
	void Download(String content_type)
	{
		boolean started;
		if(App.Net.isConnected() == false)
		{
			LabelStatus.setText("Not connected.");
			return;
		}
		if(DownloadFile == null)
		{
			LabelStatus.setText("No file chosen.");
			return;
		}
		if(content_type.equals("ding"))
			started = App.Net.DownloadDingStart(DownloadFile);
		else
			started = App.Net.DownloadStart(DownloadFile, CheckMultiple.isSelected());
		LabelStatus.setText(started ? "Download " + content_type + " started." : "A download is still running.");
	}

	void Refresh()
	{
		boolean connected = App.Net.isConnected();
		ButtonConnect.setText(connected ? "Disconnect" : "Connect");
		LabelConnect.setText(connected ? "Connected" : "Disconnected");

		Device dev = App.TargetDev;
		// While TargetDev is null, the state, IP and version labels keep their previous text.
		if(dev != null)
		{
			LabelState.setText("State: " + dev.GetState());
			LabelIp.setText("IP: " + dev.GetIpStr());
			LabelVersion.setText("Version: " + dev.GetVersionStr());
		}

		// Progress is only read while connected, so after a disconnect the last values stay on
		// screen.
		if(connected)
		{
			LabelContentType.setText("Content: " + App.Net.DownloadGetContentType());
			// The maximum is set before the value because JProgressBar clamps the value into the
			// current range. Going from 0 blocks to block 2 of 3 in the other order would clamp
			// the value to 0.
			ProgressBlocks.setMaximum(App.Net.DownloadGetBlocks());
			ProgressBlocks.setValue(App.Net.DownloadGetBlockNum());
			ProgressBlocks.setString(App.Net.DownloadGetBlockNum() + " / " + App.Net.DownloadGetBlocks());
			LabelStarted.setText(App.Net.DownloadGetStarted() ? "Running" : "Idle");
		}
	}
}
