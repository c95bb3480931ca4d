import java.awt.AWTException;
import java.awt.FlowLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class Main {

	static String dir = "Prontosoft";
	private static JFrame frame;
	static JComboBox comboBox1;
	static String impressora;
	static String[] Items;
	

	public static void main(String[] args) throws PrintException, IOException
	{
		icone();
		janela();
	    
	    tread(); 
	}
	
	//cria icone na tarja
	public static void icone() 
	{
		//carrega a imagem do icone
		ImageIcon pic = new ImageIcon("src/logo_i.png");
		
		ActionListener sair = new ActionListener()
		{
			 public void actionPerformed(ActionEvent e)
			 {
			        System.out.println("Goodbye");
			        System.exit(0);
			    }
			};
			ActionListener sobre = new ActionListener()
			{
			 public void actionPerformed(ActionEvent e)
			 {
			        JOptionPane.showMessageDialog(null, "Exemplo sistema.\n Acesse: www.exemplo.example \n  Todos os direitos reservados");
			    }
			};
			
			
			ActionListener abre = new ActionListener()
			{
			 public void actionPerformed(ActionEvent e)
			 {
			        janela();
			    }
			
			};
			
			PopupMenu popup = new PopupMenu();
			TrayIcon trayIcon = new TrayIcon(pic.getImage());
			SystemTray tray = SystemTray.getSystemTray();
			
			MenuItem aboutItem = new MenuItem("Sobre");
			aboutItem.addActionListener(sobre);
			
			//abrir
			MenuItem Abrir = new MenuItem("Abrir");
			Abrir.addActionListener(abre);	
				 
			MenuItem sairItem = new MenuItem("Sair");
			sairItem.addActionListener(sair);
			
			
			
			popup.add(aboutItem);
			popup.add(Abrir);
			popup.addSeparator();
			popup.add(sairItem);
			
			trayIcon.setPopupMenu(popup);
			
			try 
			{
			   tray.add(trayIcon);
			} 
			catch (AWTException e) 
			{
			
			System.out.println("TrayIcon could not be added.");
			        
			}
	}
	
	//constroi e exibi a janela
	public static void janela()
	{
		
		//Creating the Frame
		frame = new JFrame("EXEMPLO IMPRESSÃO");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(350, 180);
		String imps = impressoras();
		// Each name is prefixed with "_s_", so the split yields an empty first entry. With
		// printers A and B, imps is "_s_A_s_B" and Items is ["", "A", "B"], making index 0 the
		// blank entry.
		Items = imps.split("_s_");
		
		//componentes da janela
		JLabel lab0 = new JLabel("<html><font size=\"4\">Selecione uma impressora para imprimir</font> <br><br><br><br></html>");
		comboBox1 = new JComboBox(Items);
		frame.getContentPane().add(lab0);
		frame.getContentPane().add(comboBox1);
		
		JButton OK = new JButton("OK");
		OK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			  {
				Main.OK();
			  } 
		});
		frame.getContentPane().add(OK);
		

		//Display the window.
		frame.setLayout(new FlowLayout());
		frame.setVisible(true);
		
		// The data directory must exist before base.prontosoft is read here or written later by
		// selecionar.
		criaDiretorio(dir);
		String base = Ler("base.prontosoft");
		// Ler returns "" when the file is missing; that, or a saved name no longer installed, maps
		// to index 0, the blank entry.
		int index = Math.max(0, Arrays.asList(Items).indexOf(base));
		impressora = Items[index];
		System.out.println(impressora);
		// Index 0 is left as the combo box default, which is already its first entry.
		if(index > 0)
			comboBox1.setSelectedIndex(index);
	}
	
	//obtem o nome de todas as impressoras
	public static String impressoras()
	{
		// Starts empty so each printer contributes a "_s_" separator, including the first one.
		String imps = "";
		for (PrintService p : PrinterJob.lookupPrintServices()) { 
			imps += "_s_"+p.getName(); 
			}
		return imps;
	}

	//seleciona a impressora
	public static void selecionar(int num)
	{
		System.out.println(num);
    	// num comes from the combo box, so it indexes the same Items array the box was built from.
    	// The name is saved so the next start selects the same printer, even if others came or went.
    	impressora = Items[num];
		Escrever(impressora,"base.prontosoft");
	}
	
	//cria o diretorio de dados em C:
	public static void criaDiretorio(String novoDiretorio){
        String nomeDiretorio = null;
        String separador = File.separator;
        try {
            // Builds the path from the drive root and the platform separator. mkdir creates only
            // this last level.
            nomeDiretorio = "C:" + separador +  novoDiretorio;
            if(!new File(nomeDiretorio).exists()){
                new File(nomeDiretorio).mkdir(); // Criar o diretorio
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null,"Erro ao criar o diretório" + ex.toString(),"Err",JOptionPane.ERROR_MESSAGE);
        }
    }
	//metodo para escrever em arquivo
	 public static boolean Escrever ( String textoQueSeraEscrito, String nome) //método que recebe como argumentos os textos que serão escritos
	  {
	    // The file is overwritten rather than appended, so it always holds only the latest
	    // value. Returns false when it could not be written.
	    try (FileWriter arquivo = new FileWriter(new File("C://"+dir+"//"+nome))) {
	      arquivo.write(textoQueSeraEscrito);
	      return true;
	    }
	    catch (IOException e) 
	    {
	      e.printStackTrace();
	    }
	    catch (Exception e){
	      e.printStackTrace();
	    }
	    return false;
	 }
	 //método para ler o arquivo de texto
	 public static String Ler(String nome) 
	 {
		 String l = "";
	     //caminho onde está o arquivo a ser lido
	 	try (FileReader arq = new FileReader("C://"+dir+"//"+ nome))
	 	{
	 	 BufferedReader lerArq = new BufferedReader(arq); 
	 	// Lines are joined with "\n" and the final line break is dropped, so a file holding "5\n"
	 	// reads back as "5".
	 	String linha = lerArq.readLine(); // leitura do arquivo
	 	int i = 0;
	 	 while (linha != null) 
	 	 {
		 	 if(i>0)
		 		 l +="\n"+linha;
		 	 else
		 		 l += linha;
		 	 linha = lerArq.readLine();
		 	 i++;
	 	 }
	 	 return l;
	 	 
	 	 } catch (IOException e) 
	 	 {
	 	 System.err.printf("Erro na abertura do arquivo: %s.\n",e.getMessage());
	 	 }
	 	 // On a read failure this returns whatever was collected so far, or "" when the file could
	 	 // not be opened.
	 	 return l;
	 	 }
	 
	 public static void OK() 
     {
		 // getSelectedIndex is -1 when nothing is selected, which would make selecionar index
		 // outside Items.
		 selecionar(comboBox1.getSelectedIndex());
		 frame.dispose();
     }
	 
	 public static void tread() throws PrintException, IOException
	 {
		 // Clears the input file first so leftover text from an earlier run is not printed at
		 // start-up.
		 Escrever("", "entrada.txt");
		// Polls the file every 700 ms without end. This runs on the main thread, while the window
		// and the tray menu run on the event thread.
		while (true) {
			 String txt = Ler("entrada.txt");
			 System.out.println(">");
			 // Text waits in the file until a printer is chosen. The file is emptied before
			 // printing, so text written meanwhile waits for the next poll, and text that
			 // cannot be cleared is not printed again on every poll.
			 if(!txt.equals("") && !impressora.equals("") && Escrever("", "entrada.txt"))
			 {
				 System.out.println(txt);
				 imprimir(txt, impressora);
			 }
			 try {
			    Thread.sleep(700);
			 } catch (InterruptedException ex) {
			    Thread.currentThread().interrupt();
			 }
		 }
	 }
	 
	 public static void imprimir(String txt, String impressora) throws PrintException, IOException
	 {
		 
		 PrintText.imprimir(txt, impressora);
	 }
}
