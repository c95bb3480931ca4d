/*
 * Tests the tray program end to end: one daemon thread runs Main.main once for all tests, and each
 * test then works through the tray icon's popup menu, the printer combo box and files in the
 * watched folder. Helpers post menu actions onto the AWT event queue and poll a condition until it
 * holds. The tests share the running program's static state, so a printer chosen by one test stays
 * chosen for the next. The quit test runs a separate JVM through this class's main, so the shared
 * instance stays open.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// Roda sob stubs/host.sh, na raiz do projeto: o programa é iniciado uma vez para todos os testes.
public class MainTest {

	/**
	 * Watched folder on drive C; the tests write entrada.txt and delete base.prontosoft here.
	 */
	static final Path pasta = Paths.get("C:", Main.dir);

	@BeforeClass
	public static void iniciar() throws Exception {
		// Relê as impressoras a cada consulta, para ver uma incluída durante o teste.
		System.setProperty("sun.java2d.print.polling", "false");
		// Main.main runs on its own thread so iniciar can go on to wait for it; checked exceptions
		// are rethrown unchecked because a Runnable cannot throw them.
		Thread programa = new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Daemon, so the test JVM can exit when the tests end even if this thread is still
		// running.
		programa.setDaemon(true);
		programa.start();
		// impressora só é lida depois que janela() mostrou a janela com a lista.
		esperar(() -> SystemTray.getSystemTray().getTrayIcons().length > 0 && Main.impressora != null);
	}

	// O processo filho do teste de Sair: fechar a janela não encerra o programa.
	public static void main(String[] args) throws Exception {
		iniciar();
		// The window is reached through the combo box, the only reference the test holds.
		Window janela = SwingUtilities.getWindowAncestor(Main.comboBox1);
		// The window is closed on the event thread first, so Sair is tested with the window
		// already gone; the parent test expects exit code 0.
		EventQueue.invokeAndWait(() -> janela.dispatchEvent(new WindowEvent(janela, WindowEvent.WINDOW_CLOSING)));
		acionar("Sair");
	}

	/**
	 * Polls every 100 ms, up to 200 times (about 20 s), then asserts once more so a condition that
	 * never holds fails the test.
	 */
	static void esperar(BooleanSupplier condicao) throws InterruptedException {
		for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condicao.getAsBoolean());
	}

	/**
	 * Posts an ActionEvent so the handler runs on the event thread as a real click would; the call
	 * returns at once, so callers wait with esperar. An unknown label does nothing.
	 */
	static void acionar(String rotulo) {
		PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getLabel().equals(rotulo))
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, rotulo));
		}
	}

	static List<Window> janelas() {
		return Arrays.asList(Window.getWindows());
	}

	/**
	 * Opens the window, selects nome and confirms, all from the test thread.
	 */
	static void escolher(String nome) {
		Main.janela();
		Main.comboBox1.setSelectedItem(nome);
		Main.OK();
	}

	@Test
	public void iniciaNaBandejaComAJanelaDeImpressoras() {
		TrayIcon[] icones = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icones.length);
		PopupMenu menu = icones[0].getPopupMenu();
		List<String> rotulos = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++)
			rotulos.add(menu.getItem(i).getLabel());
		// "-" is the separator item between Abrir and Sair.
		assertEquals(Arrays.asList("Sobre", "Abrir", "-", "Sair"), rotulos);
		Frame janela = (Frame) SwingUtilities.getWindowAncestor(Main.comboBox1);
		assertEquals("EXEMPLO IMPRESSÃO", janela.getTitle());
		// Index 0 is the empty entry that stands for no choice.
		assertEquals("", Main.comboBox1.getItemAt(0));
		assertTrue(Arrays.asList(Main.Items).containsAll(Arrays.asList("Laser", "Termica")));
	}

	@Test
	public void sobreMostraAMensagem() throws Exception {
		acionar("Sobre");
		esperar(() -> janelas().stream().anyMatch(j -> j instanceof JDialog && j.isShowing()));
		// Takes the first dialog that is showing; component 0 of its content pane is expected to
		// be the option pane.
		JDialog dialogo = (JDialog) janelas().stream().filter(j -> j instanceof JDialog && j.isShowing()).findFirst().get();
		JOptionPane painel = (JOptionPane) dialogo.getContentPane().getComponent(0);
		assertTrue(painel.getMessage().toString().startsWith("Exemplo sistema."));
		// Disposed on the event thread so later tests do not see this dialog.
		EventQueue.invokeAndWait(dialogo::dispose);
	}

	@Test
	public void abrirMostraNovaJanela() throws Exception {
		// A copy, so that only a frame absent from this snapshot counts as new.
		List<Window> antes = new ArrayList<>(janelas());
		acionar("Abrir");
		esperar(() -> janelas().stream().anyMatch(j -> j instanceof JFrame && j.isShowing() && !antes.contains(j)));
	}

	@Test
	public void sairEncerraOPrograma() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The child runs MainTest.main with the same classpath; stderr is merged so one read
		// captures all output.
		Process filho = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "MainTest").redirectErrorStream(true).start();
		// False after 60 seconds means the child never exited.
		assertTrue(filho.waitFor(60, TimeUnit.SECONDS));
		String saida = new String(filho.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(saida, saida.contains("Goodbye"));
		assertEquals(0, filho.exitValue());
	}

	@Test
	public void escolhaDaImpressoraFicaGuardada() throws Exception {
		escolher("Termica");
		// OK is expected to dispose the window.
		assertFalse(SwingUtilities.getWindowAncestor(Main.comboBox1).isDisplayable());
		// Outra impressora, incluída antes de Termica, não muda a escolha.
		new ProcessBuilder("lpadmin", "-p", "Etiqueta", "-E", "-v", "socket://127.0.0.1:9102", "-m", "raw").start().waitFor();
		try {
			Main.janela();
			// Etiqueta now sorts before Termica and shifts its index, yet the selection must
			// follow the name.
			assertEquals(Arrays.asList("", "Etiqueta", "Laser", "Termica"), Arrays.asList(Main.Items));
			assertEquals("Termica", Main.comboBox1.getSelectedItem());
			assertEquals("Termica", Main.impressora);
		} finally {
			// Removed even on failure, so the other tests see the original printer list.
			new ProcessBuilder("lpadmin", "-x", "Etiqueta").start().waitFor();
		}
	}

	@Test
	public void entradaEImpressaNaEscolhidaEEsvaziada() throws Exception {
		escolher("Termica");
		File saida = new File("stubs/out/Termica.prn");
		// Bytes already in the file are skipped; only the appended tail is compared.
		byte[] antes = saida.exists() ? Files.readAllBytes(saida.toPath()) : new byte[0];
		// The two input lines followed by the fixed trailer bytes the test expects in the output.
		byte[] esperado = "linha 1\nlinha 2\f\n\n\n\n\n\n\n\u001bm".getBytes(StandardCharsets.UTF_8);
		Files.write(pasta.resolve("entrada.txt"), "linha 1\nlinha 2\n".getBytes(StandardCharsets.UTF_8));
		esperar(() -> saida.length() >= antes.length + esperado.length);
		byte[] depois = Files.readAllBytes(saida.toPath());
		assertArrayEquals(esperado, Arrays.copyOfRange(depois, antes.length, depois.length));
		// After printing, entrada.txt is expected to be emptied, not deleted.
		assertEquals(0, Files.size(pasta.resolve("entrada.txt")));
	}

	@Test
	public void semEscolhaSalvaEImpressoraDesconhecida() throws Exception {
		// With no saved choice, janela() should select index 0 and leave impressora empty.
		Files.deleteIfExists(pasta.resolve("base.prontosoft"));
		Main.janela();
		assertEquals(0, Main.comboBox1.getSelectedIndex());
		assertEquals("", Main.impressora);
		// O texto chegado antes da escolha espera por ela.
		Path entrada = pasta.resolve("entrada.txt");
		Files.write(entrada, "x".getBytes(StandardCharsets.UTF_8));
		// After 1.5 s with no printer chosen, the single byte must still be there.
		Thread.sleep(1500);
		assertEquals(1, Files.size(entrada));
		escolher("Termica");
		esperar(() -> entrada.toFile().length() == 0);
		try {
			// A printer name that is not installed is expected to throw
			// ArrayIndexOutOfBoundsException.
			PrintText.imprimir("x", "Nenhuma");
			fail();
		} catch (ArrayIndexOutOfBoundsException esperado) {
		}
	}
}
