package net.dravafen.papertrell.components.quiz.dataprocessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.ObjectParser;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Reads the quiz parts of app.xml (topics, QuizResults grades) and the quiz XML of a topic:
 * <Quiz><Question number="1" type="QuestionType-SingleSelect"><Title>html</Title>
 * <Option Number="A" Correct="true" OptionTitle="..."/>...</Question>...</Quiz>. The options of a
 * fill-in-the-blanks question are its blanks: <Option id="input id in the Title" Answer="a|b"/>.
 */
public class QuizParser {

	private ObjectParser objectParser = new ObjectParser();

	public ArrayList<QuizTypeProperties> parseQuizObjectNode(Node node) {
		ArrayList<QuizTypeProperties> typePropertiesList = new ArrayList<QuizTypeProperties>();
		for (Object objectNode : node.selectNodes(".//object")) {
			typePropertiesList.add(new QuizTypeProperties(objectParser.parseObjectNode((Node) objectNode)));
		}
		return typePropertiesList;
	}

	/**
	 * One item per topic element (attributes or properties caption and xmlUrl). A null node gives null.
	 */
	public ArrayList<QuizIndexItem> parseQuizTopics(Node topicsNode) {
		ArrayList<HashMap<String, String>> topicMaps = objectParser.parseObjectNode(topicsNode, "topic");
		if (topicMaps == null) {
			return null;
		}
		ArrayList<QuizIndexItem> topicList = new ArrayList<QuizIndexItem>();
		for (HashMap<String, String> topicMap : topicMaps) {
			QuizIndexItem item = new QuizIndexItem();
			item.caption = topicMap.get("caption");
			item.xmlUrl = topicMap.get("xmlUrl");
			topicList.add(item);
		}
		return topicList;
	}

	public ArrayList<QuizQuestions> parseQuizQuestions(Node quizNode) {
		ArrayList<QuizQuestions> questions = new ArrayList<QuizQuestions>();
		List<?> questionNodes = quizNode.selectNodes("Question");
		for (int i = 0; i < questionNodes.size(); i++) {
			Element questionNode = (Element) questionNodes.get(i);
			QuizQuestions question = new QuizQuestions(questionNode.attributeValue("type"), questionNode.elementText("Title"),
					Integer.parseInt(questionNode.attributeValue("number").trim()), i);
			List<?> optionNodes = questionNode.selectNodes("Option");
			for (int j = 0; j < optionNodes.size(); j++) {
				QuizOptionData option = new QuizOptionData();
				option.propertylist = objectParser.parseObjectNode((Node) optionNodes.get(j), "Option");
				question.getOptionsList().add(option);
				if ("true".equalsIgnoreCase(option.propertylist.get(0).get("Correct"))) {
					question.getCorrectAnswerPositionList().add(j);
				}
			}
			questions.add(question);
		}
		return questions;
	}
}
