/*
 * Builds the client screen shown before a minigame round starts. The constructor reads a server
 * payload holding the game document, layout, entry token and deck data, and prepares an idle board
 * view to draw behind the start button. The start button sends a start or play request. A failure
 * notice or a 200-tick timeout re-arms it. Mob battles add a rulebook overlay that takes all input
 * while open. Payloads with the npcMwent flag show a two-sided deck preparation panel instead of
 * the board.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;
import net.lorvifen.minigames.model.MobAiProfiles;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class GameEntryScreen extends ScaledGameScreen {
	/**
	 * The token is sent with the first start and with cancel_entry. npcMode is true only for
	 * mob_battle documents whose payload sets npcMwent to true.
	 */
	private final GameDocument document; private final JsonObject layout; private final String token; private final String paymentName; private final boolean npcMode;
	private final MobBattleParticipants opponent = new MobBattleParticipants();
	private final Component aiStyle;
	/**
	 * selectedDeck holds a deck key from playerDecks, or "" when the payload gave none. npcX and
	 * npcY are the top-left corner of the centred 760 by 450 NPC panel, set in
	 * buildNpcPreparation.
	 */
	private final JsonArray playerDecks; private String selectedDeck; private int npcX; private int npcY;
	/**
	 * submitted blocks repeat start requests until a reply, a notice or a timeout clears it.
	 * failed records that the server has sent a notice, which switches the next request to op
	 * "play".
	 */
	private final GameView idle = new GameView(); private boolean submitted; private boolean failed; private String status=""; private DrmEditorUi.SkinButton start; private MobRulebook rulebook; private boolean rulesOpen; private DrmEditorUi.SkinButton rulesButton; private int bx,by,bw,bh; private int submittedTicks;
	/**
	 * The idle view's slot count depends on the game type: holes for whack and shooting, rows
	 * times columns for memory, doors for monty, and 3 for any other type. For example, a 4 by 5
	 * memory board gets 20 slots.
	 */
	GameEntryScreen(JsonObject p){super(Component.translatable("ui.lorvifen_minigames.entry_title")); document=GameDocument.read(p.get("document").toString()); layout=p.getAsJsonObject("layout"); GameLayout.validate(layout); if(document.type.equals("mob_battle")) net.lorvifen.minigames.client.MobIntroScene.reset(); token=p.get("token").getAsString(); paymentName=p.get("paymentName").getAsString(); npcMode=document.type.equals("mob_battle")&&p.has("npcMwent")&&p.get("npcMwent").getAsBoolean(); playerDecks=p.has("playerDecks")?p.getAsJsonArray("playerDecks"):new JsonArray(); selectedDeck=p.has("selectedDeck")?p.get("selectedDeck").getAsString():""; if(p.has("opponent"))opponent.receive(p.getAsJsonObject("opponent")); aiStyle=document.type.equals("mob_battle")?Component.literal(MobAiProfiles.load(document.mobBattle.builtinAiProfile).title):Component.empty(); idle.visible=new int[document.type.equals("whack")||document.type.equals("shooting")?document.arcade.holes:document.type.equals("memory")?document.rows*document.columns:document.type.equals("monty")?document.doors:3]; idle.ammo=document.arcade.magazine; if(document.type.equals("mob_battle")) {idle.battle=new MobBattleView(); idle.phase="deck_select";}
		// Memory slots start at -1, while other types keep Java's default 0.
		if(document.type.equals("memory"))Arrays.fill(idle.visible,-1);}
	@Override
	protected void build(){PlayerScreenTopbar.add(this); if(document.type.equals("roulette"))RouletteRenderer.controls(this); if(npcMode){buildNpcPreparation();return;}
		// The mob battle header buttons are placed right to left from logicalWidth minus 16, with
		// 8 units between them. Each width is its label width plus 20, except the rulebook button,
		// whose width comes from MobRulebook.
		if(document.type.equals("mob_battle")){int right=logicalWidth-16,w=MobRulebook.entryWidth();rulesButton=button(right-w,16,w,"book_open",this::openRules);right-=w+8;w=font.width(text("collection_title"))+20;button(right-w,16,w,"collection_title",()->MinigamesClient.request("cards_collection"));right-=w+8;w=font.width(text("battle_tutorial"))+20;button(right-w,16,w,"battle_tutorial",()->MinigamesClient.request("tutorial_menu"));}
		// The board rect is shifted by half the spare width past 960. At logicalWidth 1200 that
		// moves it 120 right. Roulette and russian roulette replace the rect with their own board
		// geometry.
		GameLayout.Rect board=GameLayout.rect(layout,"lorvifen_minigames:board");bx=board.x()+(logicalWidth-960)/2;by=board.y();bw=board.w();bh=board.h();if(document.type.equals("roulette")){board=RouletteRenderer.board(layout,logicalWidth);bx=board.x();by=board.y();bw=board.w();bh=board.h();}if(document.type.equals("russian_roulette")){board=RussianRouletteUi.board(layout,logicalWidth,logicalHeight);bx=board.x();by=board.y();bw=board.w();bh=board.h();}
		// For all types except mob battle and russian roulette, the start button is right-aligned
		// with the board and sits 9 units below it. It is 172 wide, or the spin label width plus
		// 24 for roulette.
		if(document.type.equals("mob_battle")){String key=npcMode?"npc_battle_start":document.payment.amount==0?"start_free":"pay_start";var box=MobBattleIntro.play(logicalWidth,logicalHeight,key);start=button(box.x(),box.y(),box.w(),key,this::start);} else if(document.type.equals("russian_roulette")){String key=document.payment.amount==0?"start_free":"pay_start";start=button(bx+12,RussianRouletteUi.layout(bx,by,bw,bh).footerY(),font.width(text(key))+24,key,this::start);}else{int w=document.type.equals("roulette")?font.width(text("roulette_spin"))+24:172;
		// If build runs while the rulebook is open, the start button stays disabled and the
		// rulebook widgets are added and laid out again.
		start=button(bx+bw-w,by+bh+9,w,document.type.equals("roulette")?"roulette_spin":document.type.equals("slots")?"pay_pull":document.payment.amount==0?"start_free":"pay_start",this::start);}start.active=!submitted&&!rulesOpen; if(rulesOpen)attachRules();}
	/**
	 * Returns the first deck whose key equals selectedDeck, or null when none matches, including
	 * when selectedDeck is "".
	 */
	private JsonObject selectedPlayerDeck(){for(JsonElement item:playerDecks){var object=item.getAsJsonObject();if(object.get("key").getAsString().equals(selectedDeck))return object;}return null;}
	private boolean selectedDeckAvailable(){var deck=selectedPlayerDeck();return deck!=null&&deck.get("available").getAsBoolean();}
	/**
	 * A recipe of 0 or more is labelled by faction and recipe. Otherwise a non-blank name is used,
	 * then the fixed-deck text. A null deck gives the no-valid-deck text.
	 */
	private Component deckTitle(JsonObject deck){if(deck==null)return text("npc_no_valid_deck");int ordinal=deck.get("recipe").getAsInt();String name=deck.get("name").getAsString();return ordinal>=0?MobDeckSelection.label(deck.get("faction").getAsInt(),ordinal):!name.isBlank()?Component.literal(name):text("npc_fixed_deck");}
	/**
	 * With a fixed deck policy only the start button is shown. Otherwise both buttons are centred
	 * together with a 10-unit gap. For example, widths of 120 and 100 give a total of 230, so the
	 * first button starts at npcX plus 265. The choice menu lists only available decks. The choose
	 * button is disabled when no deck is available.
	 */
	private void buildNpcPreparation(){npcX=(logicalWidth-760)/2;npcY=(logicalHeight-450)/2;boolean fixed=document.mobBattle.playerDeckPolicy.equals("fixed");int startWidth=font.width(text("npc_battle_start"))+28,chooseWidth=fixed?0:font.width(text("npc_choose_deck"))+28,total=startWidth+(fixed?0:chooseWidth+10),x=npcX+(760-total)/2;if(!fixed){var choose=button(x,npcY+364,chooseWidth,"npc_choose_deck",()->{ArrayList<EditorChoiceMenu.Option>o=new ArrayList<>();for(JsonElement item:playerDecks){var deck=item.getAsJsonObject();if(deck.get("available").getAsBoolean())o.add(new EditorChoiceMenu.Option(deck.get("key").getAsString(),deckTitle(deck).getString()));}EditorChoiceMenu.open(this,font,o,selectedDeck,logicalWidth,logicalHeight,scale,value->{selectedDeck=value;start.active=!submitted&&selectedDeckAvailable();});});choose.active=playerDecks.asList().stream().anyMatch(item->item.getAsJsonObject().get("available").getAsBoolean());x+=chooseWidth+10;}start=button(x,npcY+364,startWidth,"npc_battle_start",this::start);start.active=!submitted&&selectedDeckAvailable();}
	private void attachRules(){rulebook.layout(logicalWidth,logicalHeight);rulebook.widgets().forEach(this::addWidget);rulebook.focusInitially();}
	/**
	 * The rulebook is created once and reused. While it is open, start and the rulebook button
	 * stay disabled. Closing it returns focus to the rulebook button.
	 */
	private void openRules(){rulesOpen=true;if(rulebook==null)rulebook=new MobRulebook(document,this::closeRules,this::setFocused);attachRules();start.active=false;rulesButton.active=false;} private void closeRules(){rulebook.widgets().forEach(this::removeWidget);rulesOpen=false;start.active=!submitted;rulesButton.active=true;setFocused(rulesButton);}
	/**
	 * After a notice outside NPC mode, the retry sends op "play" with the document id instead of
	 * the token. NPC mode always sends "start" with the token plus the chosen deck key.
	 */
	private void start(){if(submitted||npcMode&&!selectedDeckAvailable())return;submitted=true;submittedTicks=0;start.active=false;JsonObject p=new JsonObject();boolean again=failed&&!npcMode;p.addProperty("op",again?"play":"start");if(again)p.addProperty("id",document.id);else p.addProperty("token",token);if(npcMode)p.addProperty("deck",selectedDeck);MinigamesClient.send(p);}
	/**
	 * A request with no answer within 200 ticks is treated as a failure.
	 */
	@Override
	public void tick(){super.tick();if(submitted&&++submittedTicks>=200)startFailed();}
	/**
	 * This does not set failed, so the next attempt again sends op "start" with the token.
	 */
	void startFailed(){submitted=false;start.active=!rulesOpen&&(!npcMode||selectedDeckAvailable());status=text("entry_wait_retry").getString();}
	/**
	 * The message key and detail come from the server. The button label changes to retry_entry, or
	 * stays as the NPC start text in NPC mode.
	 */
	void notice(JsonObject p){status=Component.translatable("message.lorvifen_minigames."+p.get("key").getAsString(),p.get("detail").getAsString()).getString();failed=true;submitted=false;start.active=!npcMode||selectedDeckAvailable();start.setMessage(text(npcMode?"npc_battle_start":"retry_entry"));}
	/**
	 * Outside mob battles, the idle view draws an empty board behind the entry info. Russian
	 * roulette puts the cost, or a status in a warmer colour, to the right of the start button.
	 */
	@Override
	protected void drawBody(GuiGraphicsExtractor g,int mx,int my,float t){if(npcMode){drawNpcPreparation(g);return;}if(document.type.equals("mob_battle")){Component p=document.payment.amount==0?text("free_entry"):Component.translatable("ui.lorvifen_minigames.entry_cost",document.payment.amount,GameText.paymentName(document,paymentName));Component title=document.title.equals(GameDocument.defaultTitle(document.type))?text("battle_intro_title"):GameText.title(document);MobBattleIntro.drawNpc(g,logicalWidth,logicalHeight,title,p,document.payment.amount>0,status,opponent,aiStyle);return;}ArcadeHud.title(g,document,logicalWidth);GameRenderer.extractRenderState(g,document,idle,bx,by,bw,bh,GameLayout.cardSize(GameLayout.board(layout)));Component p=document.payment.amount==0?text("free_entry"):Component.translatable("ui.lorvifen_minigames.entry_cost",document.payment.amount,GameText.paymentName(document,paymentName));if(document.type.equals("russian_roulette")){FullLabelRows.text(g,font,status.isBlank()?p:Component.literal(status),start.getX()+start.getWidth()+10,start.getY()+6,bw-start.getWidth()-36,status.isBlank()?0xffa8b5bf:0xffffba94,false);return;}ArcadeHud.entry(g,document,p,status,bx,by,bw,bh);}
	/**
	 * Two 318 by 282 panels sit 402 units apart, with "VS" at the panel centre. The header is at
	 * least 40 tall, the detail strip at least 32, and the portrait at most 180 tall, centred in
	 * what remains. The bottom line shows the status first, then the no-valid-deck text, then the
	 * deck policy with the cost.
	 */
	private void drawNpcPreparation(GuiGraphicsExtractor g){FullLabelRows.text(g,font,GameText.title(document),npcX+20,npcY+17,720,0xffe5d3aa,true);g.fill(npcX+20,npcY+45,npcX+740,npcY+46,0xff606d78);Component[]sides={minecraft.player==null?Component.empty():minecraft.player.getName(),opponent.name(true)},details={deckTitle(selectedPlayerDeck()),aiStyle};int header=Math.max(40,Math.max(FullLabelRows.textHeight(font,sides[0],294),FullLabelRows.textHeight(font,sides[1],294))+16);for(int i=0;i<2;i++){int x=npcX+(i==0?20:422),y=npcY+60,w=318,h=282;GameUiSkin.drawClientPanel(g,x,y,w,h,0xff1b252e,0xff71808a);g.fill(x+1,y+1,x+w-1,y+header,0xa0101820);FullLabelRows.text(g,font,sides[i],x+12,y+(header-FullLabelRows.textHeight(font,sides[i],w-24))/2,w-24,0xffe7ecef,true);g.fill(x+12,y+header,x+w-12,y+header+1,0xff6e7880);int detailHeight=Math.max(32,FullLabelRows.textHeight(font,details[i],w-24)+16),portraitHeight=Math.min(180,h-header-detailHeight-8),portraitY=y+header+(h-header-detailHeight-portraitHeight)/2;opponent.draw(g,i==1,x+(w-148)/2,portraitY,148,portraitHeight);int footerY=y+h-detailHeight;g.fill(x+12,footerY,x+w-12,footerY+1,0xff6e7880);FullLabelRows.text(g,font,details[i],x+12,footerY+(detailHeight-FullLabelRows.textHeight(font,details[i],w-24))/2,w-24,0xffbcc8d0,true);}GameText.centered(g,font,Component.literal("VS"),npcX+380,npcY+197,0xffe5d3aa);GameUiSkin.drawClientPanel(g,npcX+20,npcY+356,720,74,0xff19232d,0xff71808a);Component paid=document.payment.amount==0?text("free_entry"):Component.translatable("ui.lorvifen_minigames.entry_cost",document.payment.amount,GameText.paymentName(document,paymentName)),info=!status.isBlank()?Component.literal(status):!selectedDeckAvailable()?text("npc_no_valid_deck"):text("npc_policy_"+document.mobBattle.playerDeckPolicy).copy().append(" · ").append(paid);FullLabelRows.text(g,font,info,npcX+80,npcY+401,600,status.isBlank()?0xffbec8cf:0xffffbb94,true);}
	/**
	 * An open rulebook takes every click. Roulette board clicks come before the base handler. A
	 * left click on the slots lever acts as the start button.
	 */
	@Override
	protected boolean clickLogical(double mx,double my,int button){if(rulesOpen)return rulebook.click(mx,my,button);if(document.type.equals("roulette")&&button==0&&RouletteRenderer.click(document,mx,my,bx,by,bw,bh))return true;if(super.clickLogical(mx,my,button))return true;if(button==0&&document.type.equals("slots")&&GameRenderer.leverHit(mx,my,bx,by,bw,bh)){start();return true;}return false;}
	@Override
	protected boolean modal(){return rulesOpen;}
	@Override
	protected void drawFrame(GuiGraphicsExtractor g){if(npcMode){g.fill(0,0,logicalWidth,logicalHeight,0xd0080b10);GameUiSkin.drawClientMainPanel(g,npcX,npcY,760,450,0xff131820,0xff74858c);}else if(document.type.equals("mob_battle"))super.drawFrame(g);else g.fill(0,0,logicalWidth,logicalHeight,document.type.equals("russian_roulette")?0xff101820:document.type.equals("roulette")?0xff171b18:0xe6080b0e);}
	/**
	 * The release, drag and scroll handlers below follow the same order: the open rulebook first,
	 * then roulette's own handler, then the base screen.
	 */
	@Override
	protected boolean releaseLogical(double mx,double my,int b){return rulesOpen?rulebook.release():document.type.equals("roulette")&&RouletteRenderer.release(document)||super.releaseLogical(mx,my,b);}
	@Override
	protected boolean dragLogical(double mx,double my,int b,double dx,double dy){return rulesOpen?rulebook.drag(my):document.type.equals("roulette")&&RouletteRenderer.drag(document,my,by,bh)||super.dragLogical(mx,my,b,dx,dy);}
	@Override
	protected boolean scrollLogical(double mx,double my,double sx,double sy){return rulesOpen?rulebook.wheel(sy):document.type.equals("roulette")&&RouletteRenderer.scroll(document,mx,my,sy,bx,by,bw,bh)||super.scrollLogical(mx,my,sx,sy);}
	@Override
	protected double computeScale(){return document.type.equals("russian_roulette")?RussianRouletteUi.scale(this):document.type.equals("roulette")?RouletteRenderer.scale(this):super.computeScale();}
	@Override
	public boolean keyPressed(int key,int scan,int mods){return rulesOpen?rulebook.key(key,scan,mods):super.keyPressed(key,scan,mods);}
	/**
	 * Returns true while the rulebook is open, so no typed character reaches other widgets.
	 */
	@Override
	public boolean charTyped(char c,int mods){return rulesOpen||super.charTyped(c,mods);}
	/**
	 * end runs in a finally block, so the flyout state is closed even if the rulebook draw throws.
	 */
	@Override
	protected void drawOverlay(GuiGraphicsExtractor g,int mx,int my,float t){if(rulesOpen){net.lorvifen.minigames.client.GameFlyoutUi.begin(g,logicalWidth,logicalHeight);try{rulebook.draw(g,mx,my,t,false);}finally{net.lorvifen.minigames.client.GameFlyoutUi.end(g);}}}
	boolean rulebookOpen(){return rulesOpen;}
	/**
	 * Escape with the rulebook open closes only the rulebook. Otherwise the server is told to
	 * cancel the entry token before the screen is removed.
	 */
	@Override
	public void onClose(){if(rulesOpen){closeRules();return;}JsonObject p=new JsonObject();p.addProperty("op","cancel_entry");p.addProperty("token",token);MinigamesClient.send(p);minecraft.gui.setScreen(null);}
}
