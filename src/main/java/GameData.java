/*
 * Holds the game's shared static state: settings, the three record scores, label tables indexed by
 * language, resource names, image and sound slots, a sprite table and an on-screen debug log. save
 * writes the settings and scores into a fixed byte layout, and load reads them back from it: byte
 * 0 language, byte 1 difficulty, byte 2 music flag, byte 3 vibration, then three big-endian ints
 * at offsets 4, 8 and 12. log appends messages. showLog pushes a canvas command and sets a
 * vertical scroll that puts the newest lines at the screen bottom. updateScroll moves the view by
 * quarter screens from the new key bits, and hideLog pops the command again. Every member is
 * static, so all callers share one copy.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {
    public static int unitsPerPixel = 10000;
    // Language codes
    public static final String[] languageCodes = {"en", "fr", "de", "it", "es"};
    /**
     * load compares the stored language index against the length of this array, so its entry count
     * decides which saved indexes are accepted.
     */
    public static final String[] languageNames = {"Русский", "Francais", "Deutsch", "Italiano", "Espanol"};
    // Saved record scores
    public static int[] recordScores = new int[3];
    public static final String[] resourceNames = {
            "bad_ball.png", "ball.png", "ball_actor.png", "black_explosion.png",
            "circular.png", "explosion_full.png", "filao.png", "globz_logo.png",
            "skeys.png", "tile.png", "twinspin.png",
            "fin.snd", "gagne.snd", "perdu.snd", "theme.snd",
            "game.dat", "out.dat"
    };
    /**
     * Sizes the first dimension of languageStr once, at class initialisation; changing it later
     * does not resize that array.
     */
    public static int languageCount = 5;
    // dimension: languages count
    public static int[][] languageStr = new int[languageCount][];
    public static long lastKeyPressTime = 0;
    /**
     * Copied verbatim from and to byte 1 of the settings buffer; load does no range check on it.
     */
    public static byte difficulty;
    // from 0 (No) to 1 (Yes)
    public static boolean musicEnabled;
    /**
     * Stored raw in byte 3 of the settings buffer, like difficulty.
     */
    public static byte vibrationMode;
    public static short[] levelLengths;
    /**
     * Four single-byte settings plus three 4-byte scores gives 4 + 3 * 4 = 16, so any buffer
     * passed to load or save must hold at least this many bytes.
     */
    public static int getRecordSize() {
        return 16;
    }
    /**
     * Selects the column of every label array below, and is saved as byte 0 of the settings
     * buffer.
     */
    public static byte languageIndex;
    /**
     * Set by load only when the stored index is out of range and the device language cannot be
     * applied; load never clears it.
     */
    public static boolean languageReset;
    /**
     * Each label table holds one entry per language, in the same order as languageNames, and is
     * read at languageIndex, so every table must keep exactly languageCount entries.
     */
    public static final String[] playLabels = {"Новая игра", "Jouer", "Spielen", "Gioca", "Jugar"};
    public static final String[] recordsLabels = {"Рекорды", "Рекорды", "Punktestand", "Punteggi", "Resultados"};
    public static final String[] helpLabels = {"Помощь", "Aide", "Hilfe", "Aiuto", "Ayuda"};
    public static final String[] languageLabels = {"Язык", "Langue", "Sprache", "Lingua", "Idioma"};
    public static final String[] soundLabels = {"Звук", "Son", "Звук", "Audio", "Sonido"};
    public static final String[] vibrationLabels = {"Вибрация", "Vibreur", "Vibration", "Vibratore", "Vibrador"};
    public static final String[] creditsLabels = {"Авторы", "Credits", "Авторы", "Crediti", "Creditos"};
    public static final String[] quitLabels = {"Выход", "Quitter", "Beenden", "Esci", "Abandonar"};
    public static final String[] okLabels = {"OK", "OK", "OK", "OK", "OK"};
    public static final String[] cancelLabels = {"Cancel", "Annuler", "Abbrechen", "Annulla", "Cancelar"};
    public static final String[] backLabels = {"Назад", "Retour", "Zuruck", "Indietro", "Atras"};
    public static final String[] yesLabels = {"Yes", "Oui", "Ja", "Si", "Si"};
    public static final String[] noLabels = {"No", "Non", "Nein", "No", "No"};
    public static final String[] sendLabels = {"Send", "Envoie", "do not translate", "do not translate", "do not translate"};
    public static final String[] loadingLabels = {"Загрузка...", "Patience...", "Bitte warten...", "Attendi…", "Espera, por favor ..."};
    public static final String[] onLabels = {"Вкл", "Active", "Ein", "Attivato", "Activado"};
    public static final String[] offLabels = {"Выкл", "Desactive", "Aus", "Disattivato", "Desactivado"};
    public static final String[] code17Texts = {"17", "17", "17", "17", "17"};
    public static final String[] code18Texts = {"18", "18", "18", "18", "18"};
    public static final String[] livesRemainingLabels = {"You still have", "Il vous reste ", "Sie haben noch", "Hai ancora", "Todavia tienes"};
    public static final String[] code20Texts = {"20", "20", "20", "20", "20"};
    public static final String[] lifeWonLabels = {"Получили 1 жизнь!", "Vous avez gagne une vie!", "Sie haben ein Leben gewonnen", "Una vita guadagnata!", "Has ganado una vida"};
    public static final String[] memoryWarningLabels = {"Free some memory!", "Liberez de la memoire!", "Speicher freimachen!", "Libera memoria!", "?Liberar la memoria!"};
    public static final String[] helpTextLabels = {
            "перевёл на русский =SilentQuill для wap.portal.example==Жмите любую клавишу для активации волчка. Для  завершения этапа необходимо уничтожить все балоны и цветные кольца. Кольца разбиваются стороной волчка того же цвета.",
            "Appuyez sur n'importe quelle touche pour deplacer les Twin Spin. Pour finir un niveau, faites exploser les ballons et effacez les taches de couleur. == Activez la pause en appuyant sur la softkey droite.",
            "Zum Bewegen des Twin Spin eine beliebige Taste drucken. Das Level ist geschafft, wenn alle Kugeln geplatzt und alle Farbkreise entfernt sind.",
            "Premi un tasto qualsiasi per muovere il Twin Spin. Per completare un livello devi far scoppiare tutti i palloni ed eliminare i cerchi colorati.",
            "Pulse cualquier boton para mover el Twin Spin. Para acabar un nivel, explota todos los balones y quita todos los circulos de color. == Para activar la pausa, pulse la tecla de funcion derecha"};
    public static final String[] code24Texts = {"24", "24", "24", "24", "24"};
    public static final String[] episodeLabels = {"Эпизод", "Эпизод", "Эпизод", "Episodio", "Episodio"};
    public static final String[] stageLabels = {"Этап", "Niveau", "Этап", "Livello", "Nivel"};
    public static final String[] optionsLabels = {"Опции", "Опции", "Optionen", "Opzioni", "Opciones"};
    public static final String[] lostLabels = {"Проигрыш!", "Perdu!", "Verloren!", "Hai perso!", "?Has perdido!"};
    public static final String[] wonLabels = {"Победа!", "Gagne!", "Gewonnen!", "Hai vinto!", "?Has ganado!"};
    public static final String[] quitConfirmLabels = {"Выйти из игры?", "Voulez-vous quitter ?", "Mochtest du das Spiel beenden?", "Uscire?", "?Quieres abandonar?"};
    public static final String[] pauseLabels = {"Pausa", "Pausa", "Pausa", "Pausa", "Pausa"};
    public static final String[] menuConfirmLabels = {"Выйти в меню?", "Voulez-vous revenir au menu ?", "Mochten Sie zum Menu zuruckkehren?", "Tornare al menu?", "?Quieres volver al menu?"};
    public static final String[] tourMessages = {
            "You must take a tour of the ArcadeNet site to continue: on your marks, get set, go!! Connection?",
            "Vous devez faire un tour sur le site ArcadeNet pour continuer : a vos marques, prets, tournez !! Connexion ?",
            "do not translate", "do not translate", "do not translate"};
    public static final String[] subscriptionMessages = {
            "Your ArcadeNet subscription is no longer valid site. Please connect to renew your subscription to the site == The application will now close.",
            "Vous ne faites plus partie des abonnes au site ArcadeNet, vous devez vous connecter pour valider votre inscription au site == L'application va maintenant quitter.",
            "do not translate", "do not translate", "do not translate"};
    public static final String[] sendScoreLabels = {"Send the score?", "Envoyer le score?", "do not translate", "do not translate", "do not translate"};
    public static final String[] pointsLabels = {"Очки", "Очки", "Punktestand", "Punteggio", "Puntuacion"};
    public static final String[] sprint1Labels = {"SprintZ 1", "Sprint 1", "do not translate", "do not translate", "do not translate"};
    public static final String[] sprint2Labels = {"SprintZ 2", "Sprint 2", "do not translate", "do not translate", "do not translate"};
    public static final String[] sprint3Labels = {"SprintZ 3", "Sprint 3", "do not translate", "do not translate", "do not translate"};
    public static final String[] sprint4Labels = {"SprintZ 4", "Sprint 4", "do not translate", "do not translate", "do not translate"};
    public static final String[] finalLabels = {"EnduroZ", "Sprint final", "do not translate", "do not translate", "do not translate"};
    public static final String[] code42Texts = {"42", "42", "42", "42", "42"};
    public static final String[] connectionLabels = {"Connection", "Connexion", "Verbindung", "Connessione", "Conexion"};
    public static final String[] code44Texts = {"44", "44", "44", "44", "44"};
    public static final String[] creditsTextLabels = {
            "перевод на русский:=SilentQuill=для=wap.portal.example==TWIN SPIN==разработчик:=Brightforge=Идея игры:=Orbitix==Команда Brightforge:==Руководитель:=Claire Dubois==Художник:=Jean Moreau==Дизайнер:=Luc Girard==Код игры:=Paul Renaud=Marc Bernard==Графика:=Sophie Lambert==Звук:=Nicolas Faure==Тестеры=Julien Roux=Henri Blanc-Perrin=Camille Morel=Lucie Garnier==Команда Orbitix:==Руководитель:=Victor Mercier==Дизайнер уровней:=Pierre Lefevre",
            "перевод на русский:=SilentQuill=для=wap.portal.example==TWIN SPIN==разработчик:=Brightforge=Идея игры:=Orbitix==Команда Brightforge:==Руководитель:=Claire Dubois==Художник:=Jean Moreau==Дизайнер:=Luc Girard==Код игры:=Paul Renaud=Marc Bernard==Графика:=Sophie Lambert==Звук:=Nicolas Faure==Тестеры=Julien Roux=Henri Blanc-Perrin=Camille Morel=Lucie Garnier==Команда Orbitix:==Руководитель:=Victor Mercier==Дизайнер уровней:=Pierre Lefevre",
            "перевод на русский:=SilentQuill=для=wap.portal.example==TWIN SPIN==разработчик:=Brightforge=Идея игры:=Orbitix==Команда Brightforge:==Руководитель:=Claire Dubois==Художник:=Jean Moreau==Дизайнер:=Luc Girard==Код игры:=Paul Renaud=Marc Bernard==Графика:=Sophie Lambert==Звук:=Nicolas Faure==Тестеры=Julien Roux=Henri Blanc-Perrin=Camille Morel=Lucie Garnier==Команда Orbitix:==Руководитель:=Victor Mercier==Дизайнер уровней:=Pierre Lefevre",
            "перевод на русский:=SilentQuill=для=wap.portal.example==TWIN SPIN==разработчик:=Brightforge=Идея игры:=Orbitix==Команда Brightforge:==Руководитель:=Claire Dubois==Художник:=Jean Moreau==Дизайнер:=Luc Girard==Код игры:=Paul Renaud=Marc Bernard==Графика:=Sophie Lambert==Звук:=Nicolas Faure==Тестеры=Julien Roux=Henri Blanc-Perrin=Camille Morel=Lucie Garnier==Команда Orbitix:==Руководитель:=Victor Mercier==Дизайнер уровней:=Pierre Lefevre",
            "перевод на русский:=SilentQuill=для=wap.portal.example==TWIN SPIN==разработчик:=Brightforge=Идея игры:=Orbitix==Команда Brightforge:==Руководитель:=Claire Dubois==Художник:=Jean Moreau==Дизайнер:=Luc Girard==Код игры:=Paul Renaud=Marc Bernard==Графика:=Sophie Lambert==Звук:=Nicolas Faure==Тестеры=Julien Roux=Henri Blanc-Perrin=Camille Morel=Lucie Garnier==Команда Orbitix:==Руководитель:=Victor Mercier==Дизайнер уровней:=Pierre Lefevre"
    };
    public static final String[] errorLabels = {"Error", "Echec", "Fehler", "Errore", "Error"};
    public static final String[] partnerLabels = {"перевёл SilentQuill", "перевёл SilentQuill", "In Partnerschaft mit", "перевёл SilentQuill", "en asociacion con"};
    public static final String[] code48Texts = {"48", "48", "48", "48", "48"};
    public static final String[] code49Texts = {"49", "49", "49", "49", "49"};
    public static final String[] code50Texts = {"50", "50", "50", "50", "50"};
    public static final String[] chooseLevelLabels = {"Выбери уровень", "Choisissez votre niveau", "Wahlen Sie Ihr Level", "Scegli il livello", "Selecciona tu nivel"};
    public static final String[] lockedStageLabels = {
            "<этап заблокирован> Заверши предыдущие, чтобы открыть этот.",
            "(les niveaux gris sont bloques, chaque niveau termine debloque le suivant)",
            "(graue Levels sind gesperrt, bei jedem abgeschlossenen Level wird das nachste freigegeben)",
            "(i livelli in grigio sono bloccati, un livello completato sblocca il successivo)",
            "(los niveles grises estan bloqueados. Cada nivel completado desbloquea el siguiente)"};
    public static final String[] firstPlaceLabels = {"1 место", "1er", "1.", "1°", "1?"};
    public static final String[] secondPlaceLabels = {"2 место", "2eme", "2.", "2°", "2?"};
    public static final String[] thirdPlaceLabels = {"3 место", "3eme", "3.", "3°", "3?"};
    /**
     * Set by showLog() and cleared by hideLog().
     */
    public static boolean logShown;
    /**
     * Eleven slots, the same count as the PNG names at the start of resourceNames and the entries
     * of spriteIndices.
     */
    public static Image[] images = new Image[11];
    /**
     * One state value for each of the eleven image slots.
     */
    public static int[] imageStates = new int[11];
    /**
     * Seventeen slots, the same count as resourceNames has entries.
     */
    public static byte[][] soundData = new byte[17][];
    /**
     * Starts with eight slots; log stores each message through setStringAt and reassigns this
     * field to the array that call returns.
     */
    public static String[] logEntries = new String[8];
    /**
     * Number of log entries stored so far, which is also the index the next log call writes to.
     */
    public static int logCount;
    /**
     * Horizontal view offset for the log, changed by updateScroll and reset to 0 by clearLog.
     */
    public static int scrollX;
    /**
     * Vertical view offset for the log; showLog sets it to 0 or to a negative value that brings
     * the last line into view.
     */
    public static int scrollY;
    /**
     * In MIDP the arguments mean system face, plain style and small size.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Identity mapping 0 to 10, one entry per image slot.
     */
    public static final int[] spriteIndices = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10
    };
    public static boolean debugEnabled;
    /**
     * Refers to the Font object that smallFont held at initialisation; assigning a new Font to
     * smallFont later leaves this field on the old one.
     */
    public static final Font defaultFont = smallFont;
    /**
     * Rows have six, seven or eight entries, so any reader must check each row's length before it
     * reads the trailing values.
     */
    public static final short[][] spriteData = {
            {4, 0, 1, -1, 147, 0, 0, -1}, {4, 0, 148, -1, 148, 0}, {4, 0, 296, -1, 148, 0}, {4, 0, 444, -1, 148, 0}, {9, 0, 74, 37, 37, 0}, {9, 74, 0, 37, 37, 0}, {9, 0, 111, 37, 37, 0}, {9, 37, 74, 37, 37, 0}, {5, 19, 2, 54, 53, 0, -19, -2}, {5, 6, 56, 79, 70, 0, -6}, {5, 14, 126, 63, 56, 0, -14}, {5, 0, 183, 91, 83, 0}, {1, 0, 165, 35, 35, 0}, {1, 38, 127, 35, 35, 0}, {1, 92, 47, 35, 35, 0}, {1, 157, 0, 35, 35, 0}, {1, 35, 165, 35, 35, 0}, {1, 73, 111, 35, 35, 0}, {1, 127, 37, 35, 35, 0}, {1, 70, 162, 35, 35, 0}, {1, 108, 82, 35, 35, 0}, {1, 162, 35,
            35, 35, 0}, {1, 105, 146, 35, 35, 0}, {1, 143, 72, 35, 35, 0}, {1, 143, 107, 35, 35, 0}, {1, 178, 70, 35, 35, 0}, {9, 74, 37, 37, 37, 0}, {9, 111, 0, 37, 37, 0}, {9, 0, 148, 37, 37, 0}, {9, 37, 111, 37, 37, 0}, {9, 74, 74, 37, 37, 0}, {9, 111, 37, 37, 37, 0}, {9, 37, 148, 37, 37, 0}, {9, 74, 111, 37, 37, 0}, {1, 0, 127, 38, 38, 0}, {1, 108, 117, 25, 26, 0}, {1, 54, 111, 14, 14, 0}, {1, 54, 73, 38, 38, 0}, {1, 140, 174, 25,
                    26, 0}, {1, 92, 82, 14, 14, 0}, {2, 26, 70, 24, 22, 0, -3, -3}, {2, 36, 35, 23, 23, 0, -4, -3}, {2, 59, 35, 22, 23, 0, -5, -4}, {2, 72, 0, 23, 23, 0, -3, -4}, {2, 23, 96, 23, 22, 0, -3, -5}, {2, 0, 96, 23, 23, 0, -2, -4}, {2, 81, 23, 22, 23, 0, -2, -3}, {2, 50, 58, 23, 22, 0, -2, -3}, {1, 74, 1, 45, 45, 0, -1, -1}, {1, 178, 105, 33, 33, 0}, {1, 140, 142, 32, 32, 0}, {1, 0, 0, 73, 73, 0}, {1, 120, 0, 37, 37, 0}, {2, 0, 0, 36, 35, 0}, {2, 73,
                            64, 17, 16, 0}, {1, 166, 175, 22, 22, 0, -1, -1}, {2, 67, 101, 20, 20, 0, -1}, {2, 46, 101, 21, 20, 0}, {2, 36, 58, 12, 12, 0, -2, -2}, {2, 0, 35, 36, 35, 0}, {2, 90, 64, 17, 16, 0}, {1, 178, 138, 32, 32, 0}, {2, 87, 100, 20, 20, 0, -1}, {2, 71, 80, 21, 20, 0}, {2, 95, 0, 12, 12, 0, -2, -2}, {1, 189, 170, 23, 23, 0}, {1, 74, 48, 17, 17, 0, -1, -1}, {1, 193, 1, 17, 17, 0, -1, -1}, {1, 106, 182, 17, 17, 0, -1, -1}, {1, 0, 73, 54, 54, 0}, {2, 36, 0, 36, 35, 0, 0, -1}, {2, 0,
                            70, 26, 26, 0}, {2, 95, 12, 12, 11, 0}, {2, 92, 80, 15, 14, 0, -1}, {2, 81, 46, 18, 18, 0}, {2, 50, 80, 21, 21, 0}, {9, 111, 74, 37, 37, 0}, {9, 74, 148, 37, 37, 0}, {9, 111, 111, 37, 37, 0}, {0, 0, 69, 54, 55, 0}, {0, 0, 0, 69, 69, 0}, {0, 0, 124, 45, 45, 0}, {0, 54, 69, 54, 55, 0}, {0, 69, 0, 40, 41, 0}, {0, 45, 124, 45, 45, 0}, {9, 0, 0, 74, 74, 0}};


    // Unused tables; the extra fonts and the random generator are created and discarded
    static {
        int[] musicClipIndices = {11, 12, 13, 14};
        int[] sampleClipIndices = {15, 16};
        // MIDP size 0 is medium and 16 is large; the returned Font objects are not kept.
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        new Random(System.currentTimeMillis());
        int[] resourceSizes = {3000, 3000};
    }

    /**
     * Must be balanced by hideLog, which pops the command this method pushes and clears logShown.
     */
    public static void showLog() {
        logShown = true;
        // Paired with popCommand() in hideLog(), so every showLog() should be matched by one
        // hideLog().
        TwinSpinCanvas.pushCommand((byte) 1);

        // Scroll so that the last log line ends at the bottom of the screen
        int lineHeight = TwinSpin2.fontHeight(TwinSpinCanvas.smallFont);
        int textHeight = lineHeight * logCount;
        // One extra line of height is reserved below the last entry. With lineHeight 10,
        // screenHeight 160 and 30 entries, textHeight is 300 and 310 is not below 160, so scrollY
        // = -300 - 10 + 160 = -150. With 5 entries, 60 + 10 is below 160 and the view stays at 0.
        if (textHeight + lineHeight < TwinSpinCanvas.screenHeight) {
            scrollY = 0;
        } else {
            scrollY = -textHeight - lineHeight + TwinSpinCanvas.screenHeight;
        }
    }

    /**
     * Nulls only the slots in use and keeps the array and its length. It then resets the count and
     * both offsets, so the next log call writes at index 0 again.
     */
    public static void clearLog() {
        for (int i = 0; i < logCount; i++) {
            logEntries[i] = null;
            System.gc();
        }

        scrollY = 0;
        scrollX = 0;
        logCount = 0;
    }

    /**
     * Each bit of newKeys is tested on its own, so several moves can apply in one call. The 0x10
     * reset is tested last and overrides them. The step is a quarter of the screen; with a width
     * of 176, >> 2 gives 44.
     */
    public static void updateScroll() {
        // Left and up only move while the offset is below 0, so the view is kept from going past
        // the origin on that side. Right and down have no limit.
        if ((TwinSpinCanvas.newKeys & 4) != 0) {
            // Example: with a step of 44, scrollX goes -88, -44, 0 on repeated presses, and then
            // stops changing because 0 is not below 0.
            if (scrollX < 0) {
                scrollX += TwinSpinCanvas.screenWidth >> 2;
            }
        }

        if ((TwinSpinCanvas.newKeys & 8) != 0) {
            // No lower bound, so repeated presses keep moving the content further left without
            // limit.
            scrollX -= TwinSpinCanvas.screenWidth >> 2;
        }

        if ((TwinSpinCanvas.newKeys & 1) != 0) {
            if (scrollY < 0) {
                scrollY += TwinSpinCanvas.screenHeight >> 2;
            }
        }

        if ((TwinSpinCanvas.newKeys & 2) != 0) {
            // Like the rightward move, this can go arbitrarily negative; showLog's initial value
            // is one such negative offset.
            scrollY -= TwinSpinCanvas.screenHeight >> 2;
        }

        // Bit 0x10 returns the view to its origin
        if ((TwinSpinCanvas.newKeys & 0x10) != 0) {
            scrollY = 0;
            scrollX = 0;
        }
    }

    /**
     * Pops whatever command is on top of the canvas stack, so it relies on showLog having pushed
     * the top one.
     */
    public static void hideLog() {
        TwinSpinCanvas.popCommand();
        logShown = false;
    }

    public static void log(String message) {
        // The post-increment passes the count before it rises: the first call after clearLog
        // writes index 0 and leaves logCount at 1. Any growth or bounds handling of the array
        // happens inside setStringAt.
        logEntries = TwinSpin2.setStringAt(logEntries, message, logCount++);
        System.gc();
    }

    // Writes the value big-endian at the given offset
    private static void writeInt(int value, byte[] buffer, int offset) {
        // The arithmetic shift can sign-extend the top byte, but the cast to byte keeps only the
        // low 8 bits, so the result is correct. Example: 0x01020304 writes the bytes 01 02 03 04.
        buffer[offset] = (byte) ((value & 0xff000000) >> 24);
        buffer[offset + 1] = (byte) ((value & 0x00ff0000) >> 16);
        buffer[offset + 2] = (byte) ((value & 0x0000ff00) >> 8);
        buffer[offset + 3] = (byte) (value & 0x000000ff);
    }

    /**
     * Inverse of writeInt. Masking each byte with 0xff stops Java's signed bytes from
     * sign-extending into the higher bits. Example: bytes 00 00 01 2C give 300.
     */
    public static int readInt(byte[] buffer, int offset) {
        return (buffer[offset + 3] & 0xff)
                | ((buffer[offset + 2] & 0xff) << 8)
                | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset] & 0xff) << 24);
    }

    /**
     * Big-endian like readInt; the final cast keeps the sign, so the bytes FF FE give -2.
     */
    public static short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset + 1] & 0xff)
                | ((buffer[offset] & 0xff) << 8));
    }

    /**
     * Reads at most the first 16 bytes (see getRecordSize). A shorter buffer makes the score reads
     * throw ArrayIndexOutOfBoundsException after some settings have already been changed.
     */
    public static void load(byte[] buffer) {
        languageIndex = buffer[0];
        // Because of the short-circuit, setDeviceLanguage is called only when the stored index is
        // not below the number of languages. languageReset is raised only if that call also
        // returns false.
        if (!(languageIndex < languageNames.length || TwinSpinCanvas.setDeviceLanguage())) {
            languageReset = true;
        }

        difficulty = buffer[1];
        // Any nonzero byte counts as enabled, while save writes only 1 or 0.
        musicEnabled = buffer[2] != 0;
        vibrationMode = buffer[3];

        // (i << 2) + 4 gives offsets 4, 8 and 12 for the three scores.
        for (int i = 0; i < 3; i++) {
            recordScores[i] = readInt(buffer, (i << 2) + 4);
        }
    }

    /**
     * Mirrors load byte for byte, so changing the layout in one method needs the same change in
     * the other and in getRecordSize.
     */
    public static void save(byte[] buffer) {
        buffer[0] = languageIndex;
        buffer[1] = difficulty;
        buffer[2] = musicEnabled ? (byte) 1 : (byte) 0;
        buffer[3] = vibrationMode;

        // Same offsets 4, 8 and 12 that load reads.
        for (int i = 0; i < 3; i++) {
            writeInt(recordScores[i], buffer, (i << 2) + 4);
        }
    }


    /**
     * Reset all the records to 0.
     */
    public static void resetRecords() {
        // Goes through the debug log, so it also takes a slot in logEntries.
        log("* GameData - resetRecord() called");

        for (int i = 0; i < 3; i++) {
            recordScores[i] = 0;
        }
    }

    /**
     * Sets the colour from the three components before filling. Whatever colour that leaves on the
     * Graphics stays there for later drawing calls that set none of their own.
     */
    public static void fillScreen(Graphics graphics, int red, int green, int blue) {
        TwinSpin2.setColorComponents(graphics, red, green, blue);
        // Fills the whole screen with the colour just set, starting from (0, 0).
        graphics.fillRect(0, 0, TwinSpinCanvas.screenWidth, TwinSpinCanvas.screenHeight);
    }
}
