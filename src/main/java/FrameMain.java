/*
 * Builds the fixed-size main window with the download panel at its top edge; closing the window
 * ends the process.
 */
import java.awt.BorderLayout;

import javax.swing.JFrame;

public class FrameMain extends JFrame
{
	AppDtNetPis App;
	PanelDownload PanelDownload;

	public FrameMain(AppDtNetPis app)
	{
		super();
		this.App = app;

		this.PanelDownload = new PanelDownload(this.App);

		setBounds(200, 160, 500, 600);
		BorderLayout layout = new BorderLayout(12,8);
		setLayout(layout);
		setTitle("Download Tool for NetPis V1.0");	//设置框架的标题
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); //结束程序
		setVisible(true);	//设置框架可见
		setResizable(false);

		// The north region keeps the panel at its preferred height instead of filling the frame.
		add(this.PanelDownload,BorderLayout.NORTH);
	}
}
